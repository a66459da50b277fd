/*
 * An AWT panel that draws an etched rectangular frame inside its bounds, with an optional title in
 * its own bold font written over a background-coloured gap in the top edge. getInsets reserves the
 * title font's height at the top and a fixed margin on the other sides, so laid-out children stay
 * inside the frame. paint calls the inherited paint first and then draws the frame and title. The
 * title font lives in its own field, so getFont and setFont bypass the inherited component font.
 */
package DbMAP.utils;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Panel;

public class BorderedPanel extends Panel {
	private Color border_color = Color.gray;
	private Color highlight_color = Color.white;
	
	private String Title;
	private Font		theFont;

	private static final int TOP_MARGIN = 4;
	private static final int SIDE_INSET = 10;
	private static final int DEFAULT_TITLE_HEIGHT = 20;
	
	public BorderedPanel() {
		this((String)null, new FlowLayout());
	}
	
	public BorderedPanel(String title) {
		this(title, new FlowLayout());
	}

	public BorderedPanel(LayoutManager layout) {
		this((String)null, layout);
	}

	public BorderedPanel(String title, LayoutManager layout) {
		super(layout);
		Title = title;
		theFont = new Font("SansSerif", Font.BOLD, 10);
		onBackgroundChanged(getBackground());
	}

	public void setBackground(Color c) {
		super.setBackground(c);
		onBackgroundChanged(c);
	}
	
	private void onBackgroundChanged(Color c) {
	}
	
	/**
	 * The top inset is the title font's ascent plus descent whether or not a title is set, so the
	 * space is reserved even for an untitled panel.
	 */
	public Insets getInsets() {
		FontMetrics fm=getFontMetrics(theFont);
		int h=fm.getAscent()+fm.getDescent();
		return new Insets(h, SIDE_INSET, SIDE_INSET, SIDE_INSET);
	}
	
	public void paint(Graphics g) {
	   
		int th=0, tw=0;
		if (g==null) return;
		super.paint(g);
		g.setFont(theFont);
		if (Title != null && !Title.equals(""))
		{
			// th and tw stay 0 when there is no title, and the title block below is then skipped.
			th=g.getFontMetrics().getAscent()+g.getFontMetrics().getDescent();
			tw=g.getFontMetrics().stringWidth(Title);
		}
		int x = TOP_MARGIN;
		int y = TOP_MARGIN;
		// The frame starts at (4,4) and measures (width-10) by (height-10); a 300x300 panel gets a
		// 290x290 rectangle ending at (294,294), and the outer highlight lines fall on 295.
		int w = getBounds().width - SIDE_INSET;
		int h = getBounds().height - (TOP_MARGIN + y + 2);
		int x1 = x + w;
		int y1 = y + h;
		
		g.setColor(border_color);
		g.drawRect(x, y, w, h);
		g.setColor(highlight_color);
		
		// White lines just inside the top and left edges and just outside the bottom and right
		// edges give the grey frame its etched look.
		g.drawLine(x+1, y+1, x+1, y1-1);
		g.drawLine(x+1, y+1, x1-1, y+1);
		
		g.drawLine(x, y1+1, x1,  y1+1);
		g.drawLine(x1+1, y, x1+1,  y1+1);
		
		
		if (Title != null && !"".equals(Title)) {
		    g.setColor(getBackground());
		    // The strip starts 10 px right of the frame corner and is 8 px wider than the text,
		    // blanking the frame line under the title; the text then sits 4 px into the strip.
		    g.fillRect(x+SIDE_INSET, y-th/2-2, tw+2*TOP_MARGIN, th);
		    g.setColor(Color.black);
		    g.drawString(Title, x+SIDE_INSET+TOP_MARGIN, y+th/2);
		}

	}

	/**
	 * Adds delta and limits the sum to 0..255, so clamp(250, 20) gives 255 and clamp(10, -30)
	 * gives 0.
	 */
	private int clamp(int color, int delta) {
		int newColor = color + delta;
		if (newColor < 0) {
			newColor = 0;
		}
		if (newColor > 255) {
			newColor = 255;
		}
		return newColor;
	}
	
	public Font getFont() {
	   return theFont;
	}
	
	/**
	 * Only stores the font; the new insets and title size show up at the next layout and paint.
	 */
	public void setFont(Font f) {
	   theFont=f;
	}
	
	public String getTitle() {
	   return Title;
	}
	
	/**
	 * Only stores the title; no repaint is requested here.
	 */
	public void setTtile(String nt) {
	   Title=nt;
	}
	
	/**
	 * Demo that shows a titled, light grey panel inside a 300x300 frame, with a button filling its
	 * centre.
	 */
	public static void main(String[] argv) {
		Frame f = new Frame("Ciao");
		BorderedPanel pnl = new BorderedPanel("Prova");
		pnl.setBackground(Color.lightGray);
		pnl.setLayout(new BorderLayout());
		pnl.add(new Button("Bottone"), BorderLayout.CENTER);
		f.add(pnl);
		f.setSize(300, 300);
		f.show();
		f.validate();
	}
}
