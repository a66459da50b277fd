package DbMAP.satellites;

import DbMAP.sitapplet_base;
import DbMAP.sitapplet_main;

import java.awt.Color;
import java.awt.Graphics;

/**
	Scalimetro: scale bar for the main DbMAP applet. Should only be added
	as a satellite applet.
     */

public class sitapplet_scalimetro extends sitapplet_base {
	private boolean enabled = true;
	private String etichetta = "";
	private sitapplet_main amr = null;

	public sitapplet_scalimetro(){
		super();
		}

	public void init() {
		super.init();
		this.setLayout(null);
		}

	public void paint(Graphics g) {
		double m10 = Math.log(10.0);
		double mantissa = 0.0;
		long esponente = 0L;
		double differenza;
		double passobase = 0.0;
		int lunghezzapasso, numeropassi;
		int i;
		int y2;
		
		super.paint(g);
		if (!enabled || amr == null) return;
		
		// Calcola mantissa ed esponente della differenza
		differenza = amr.getXMax() - amr.getXMin();
		// The exponent is the base-10 log of the visible width, rounded down. For example, 2500
		// gives 3 and mantissa 2.5, and 0.25 gives -1 and mantissa 2.5.
		esponente = (long)Math.floor(Math.log(differenza) / m10);
		mantissa = differenza / Math.pow(10.0, esponente);
		
		// Calcola lunghezza del passo grande nel sistema di coordinate 
		passobase = computeBaseStep(mantissa, esponente);
		// Step length in pixels. Mantissa 2.5 gives base 0.5, so 500 map units, and with zoom
		// factor 0.1 that is 50 pixels.
		lunghezzapasso = (int)(passobase * Math.pow(10.0, esponente) * amr.getZoomF());
		
		// Numero di caselle
		int Xmax = this.getBounds().width;
		// A zero step (base 0, or a very small zoom) becomes the whole width, which gives one box
		// and keeps the division below from dividing by zero.
		if (lunghezzapasso == 0)
			lunghezzapasso = Xmax;
		numeropassi = Xmax / lunghezzapasso;
		
		// Tracciamento delle caselle 
		
		int margine = 5;
		int ordinata = 1;
		y2 = this.getBounds().height - 3;
		
		// Even boxes are white. Odd boxes are black above and white below. Each box is outlined in
		// black.
		for(i = 0; i < numeropassi; i++) {
			if(i % 2 == 0) { 
				g.setColor(new Color(255,255,255));
				g.fillRect((lunghezzapasso * i) + 1, ordinata + 1, lunghezzapasso - 1, y2 - 1);
				}
			else { 
				g.setColor(new Color(0,0,0));
				g.fillRect((lunghezzapasso * i) + 1, ordinata + 1, lunghezzapasso - 1, y2 / 2); 
				g.setColor(new Color(255,255,255));
				g.fillRect((lunghezzapasso * i) + 1, ordinata + y2 / 2, lunghezzapasso - 1, y2 / 2 + 1);
				}
			g.setColor(new Color(0,0,0));
			g.drawRect((lunghezzapasso * i), ordinata, lunghezzapasso, y2);
			}
			
			//Tracciamento della scritta sotto lo scalimetro
			
			g.setColor(new Color(0,0,0));
			g.drawString(etichetta, margine, y2 - 2);
		}
	
	/**
	 * The bar is drawn only after a view change has supplied the main applet.
	 */
	public void sitevent_ViewChanged(sitapplet_main am){
		super.sitevent_ViewChanged(am);
		amr = am;
		enabled = true;
		this.repaint();
		}
	
	// Sceglie il passo base dalla mantissa e aggiorna l'etichetta
	private double computeBaseStep(double m, long i){
		double mb = 0.0;
		
		if(m >= 1 && m <= 3)
			mb = 0.5;
		else
			if(m > 3 && m <= 10)
				mb = 1.0;
		
		// Creazione della scritta riassuntiva dello scalimetro
		
		double potenza = Math.pow(10.0, i);
		
		if(potenza >= 1 && potenza <= 999) { 
			double valore_potenza = (mb*(Math.pow(10.0, i)));
			etichetta = valore_potenza + " mt";
			}
		else 
			if(potenza >= 1000) {
			double valore_potenza = (mb*(Math.pow(10.0, i-3)));
			etichetta = valore_potenza + " km";
			}	
			else											
				if(potenza >= 0.01 && potenza <= 0.9999) { 
					double valore_potenza = (mb*(Math.pow(10.0, i+2)));
					etichetta = valore_potenza + " cm";
					}
				else
				if(potenza < 0.01) { 
					double valore_potenza = (mb*(Math.pow(10.0, i+3)));
					etichetta = valore_potenza + " mm";
					}
		return mb;
		}

		public void sitevent_Drawing(sitapplet_main am, Graphics g, boolean starting){
			super.sitevent_Drawing(am, g, starting);
			// Repaints after each complete main drawing, so the bar follows the zoom.
			if (!starting) this.repaint();
			}

	}
