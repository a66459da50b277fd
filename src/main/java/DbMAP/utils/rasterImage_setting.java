/*
 * Builds a small fixed-layout window for adjusting one raster layer of the applet's SDOLayer
 * array: brightness and contrast sliders, a label showing the layer's x/y offset, and four
 * buttons. Slider moves only change the labels; the layer's Brightness and Contrast are written,
 * and its image rebuilt through setRasterImage with the difference from the applied levels, only
 * on Update or Reset B/C. Move switches the applet's mouse operation to offset picking and sets
 * deltamode; DeltaSelected adds an offset to the layer and its image corners, clears deltamode and
 * redraws.
 */
package DbMAP.utils;

import DbMAP.LayerParams;
import DbMAP.sitapplet_main;

import java.awt.Button;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

public class rasterImage_setting
  extends Frame
  implements WindowListener, AdjustmentListener, ActionListener
{

  public rasterImage_setting(sitapplet_main sitapplet, int layerindex, Color col)
  {
    applet = sitapplet;
    layer_idx = layerindex;
    setBackground(col);
    setTitle(" Layer: "+sitapplet.SDOLayer[layer_idx].Name);
    setResizable(false);
    setVisible(true);
    setSize(200, 280);
    int testval;
    setLayout(null);
    lbl_bright = new Label("");
    lbl_bright.setBounds(5, 30, 100, 20);
    add(lbl_bright);
    testval = sitapplet.SDOLayer[layerindex].Brightness;
    last_bright = sitapplet.SDOLayer[layerindex].Brightness;
    // The AWT range in setValues below is -100 to 100, because the largest value is max minus
    // visible, 101 - 1.
    bar_bright = new ScrollbarNew(0, testval, 1, -100, 101, 100, 15);
    bar_bright.setBounds(5, 60, 130, 15);
    add(bar_bright);
    lbl_bright.setText("Brightness="+testval);
    lbl_contr = new Label("");
    lbl_contr.setBounds(5, 90, 100, 20);
    add(lbl_contr);
    testval = sitapplet.SDOLayer[layerindex].Contrast;
    last_contr = sitapplet.SDOLayer[layerindex].Contrast;
    bar_contr = new ScrollbarNew(0, testval, 1, -100, 101, 100, 15);
    bar_contr.setBounds(5, 120, 130, 15);
    add(bar_contr);
    lbl_contr.setText("Contrast="+testval);
    lbl_delta = new Label("");
    lbl_delta.setBounds(5, 150, 200, 20);
    add(lbl_delta);
    testval = sitapplet.SDOLayer[layerindex].Dx;
    String labeltxt="Delta x/y="+testval;
    testval = sitapplet.SDOLayer[layerindex].Dy;
    labeltxt=labeltxt+"/"+testval;
    lbl_delta.setText(labeltxt);
    button_reset_brightcon = new Button("Reset B/C");
    button_reset_brightcon.setBounds(5, 180, 90, 20);
    add(button_reset_brightcon);
    button_reset_delta = new Button("Reset Dx/Dy");
    button_reset_delta.setBounds(95, 180, 90, 20);
    add(button_reset_delta);
    button_move = new Button("Move");
    button_move.setBounds(5, 200, 90, 20);
    add(button_move);
    button_update = new Button("Update");
    button_update.setBounds(95, 200, 90, 20);
    add(button_update);
    lbl_status = new Label("");
    lbl_status.setBounds(5, 230, 200, 20);
    add(lbl_status);
    addWindowListener(this);
    bar_bright.addAdjustmentListener(this);
    bar_contr.addAdjustmentListener(this);
    button_update.addActionListener(this);
    button_move.addActionListener(this);
    button_reset_brightcon.addActionListener(this);
    button_reset_delta.addActionListener(this);
    validate();
  }

  /**
   * Each activation reloads both sliders and labels from the layer, so a slider moved without
   * Update snaps back to the applied level when the window regains focus.
   */
  public void windowActivated(WindowEvent evt)
  {
    lbl_bright.setText("Brightness="+applet.SDOLayer[layer_idx].Brightness);
    bar_bright.setValues(applet.SDOLayer[layer_idx].Brightness, 1, -100, 101);
    lbl_contr.setText("Contrast="+applet.SDOLayer[layer_idx].Contrast);
    bar_contr.setValues(applet.SDOLayer[layer_idx].Contrast, 1, -100, 101);
  }

  public void windowClosed(WindowEvent evt)
  {
  }

  /**
   * Closing only hides the frame; if a Move was started and DeltaSelected has not yet cleared
   * deltamode, the applet's mouse operation is set back to zoom first.
   */
  public void windowClosing(WindowEvent evt)
  {
    if(deltamode){
      applet.SetMouseOperation(sitapplet_main.MO_ZOOM, 0);
    }
    setVisible(false);
  }

  public void windowDeactivated(WindowEvent evt)
  {
  }

  public void windowDeiconified(WindowEvent evt) 
  {
  }

  public void windowIconified(WindowEvent evt) 
  {
  }

  public void windowOpened(WindowEvent evt) 
  {
  }

  public void adjustmentValueChanged(AdjustmentEvent evt)
  {
    if(evt.getSource()==bar_bright){
      lbl_bright.setText("Brightness="+bar_bright.getValue());
      // Setting the same value with the fixed visible/min/max keeps the slider within -100 to 100.
      bar_bright.setValues(bar_bright.getValue(), 1, -100, 101);
    }
    if(evt.getSource()==bar_contr){
      lbl_contr.setText("Contrast="+bar_contr.getValue());
      bar_contr.setValues(bar_contr.getValue(), 1, -100, 101);
    }
  }

  public void actionPerformed(ActionEvent evt)
  {
    Image orgImg;
    int bchange, cchange;
    if (evt.getSource() == button_update) {
      orgImg=applet.SDOLayer[layer_idx].getRasterImage();
      // The change is taken before the new levels are stored: applied 20 and slider 50 give
      // bchange 30, while taking it after the assignment would give 0.
      bchange=bar_bright.getValue()-applet.SDOLayer[layer_idx].Brightness;
      cchange=bar_contr.getValue()-applet.SDOLayer[layer_idx].Contrast;
      applet.SDOLayer[layer_idx].Brightness=bar_bright.getValue();
      applet.SDOLayer[layer_idx].Contrast=bar_contr.getValue();
      applet.SDOLayer[layer_idx].setRasterImage(orgImg, bchange, cchange, applet);
      applet.redraw();
    }
    else if (evt.getSource() == button_move) {
      // Only the mouse mode changes here; the layer's offset is changed later, when DeltaSelected
      // is called.
      applet.SetMouseOperation(sitapplet_main.MO_DELTA_X_Y, 0);
      deltamode=true;
      lbl_status.setText("Select a point and drag a line");
    }
    else if (evt.getSource() == button_reset_brightcon) {
      orgImg=applet.SDOLayer[layer_idx].getRasterImage();
      // The change undoes the applied levels, not the slider, which may have moved without an
      // Update. An applied 30 gives -30.
      bchange=-applet.SDOLayer[layer_idx].Brightness;
      cchange=-applet.SDOLayer[layer_idx].Contrast;
      applet.SDOLayer[layer_idx].Brightness=0;
      applet.SDOLayer[layer_idx].Contrast=0;
      lbl_bright.setText("Brightness="+applet.SDOLayer[layer_idx].Brightness);
      bar_bright.setValues(applet.SDOLayer[layer_idx].Brightness, 1, -100, 101);
      lbl_contr.setText("Contrast="+applet.SDOLayer[layer_idx].Contrast);
      bar_contr.setValues(applet.SDOLayer[layer_idx].Contrast, 1, -100, 101);
      applet.SDOLayer[layer_idx].setRasterImage(orgImg, bchange, cchange, applet);
      applet.redraw();
    }
    else if (evt.getSource() == button_reset_delta) {     
      // Passing the negated offsets makes DeltaSelected bring Dx and Dy back to 0: Dx 12 gives dx
      // -12, so 12 + (-12) = 0, and the image corners move back by the same amount.
      DeltaSelected(-applet.SDOLayer[layer_idx].Dx, -applet.SDOLayer[layer_idx].Dy);
    }
  }
  
  /**
   * Adds dx and dy both to the layer's integer Dx/Dy and to the double corner coordinates of
   * ri_img, then redraws and refreshes the offset label.
   */
  public void DeltaSelected(double dx, double dy)
  {
    lbl_status.setText("");
    deltamode=false;
    LayerParams params=applet.SDOLayer[layer_idx];
    // The cast truncates toward zero while the corners keep the fraction: Dx 0 and dx 2.7 give Dx
    // 2 but corners moved by 2.7.
    params.Dx=(int)(params.Dx+dx);
    params.Dy=(int)(params.Dy+dy);
    applet.SDOLayer[layer_idx].ri_img.imgx1=applet.SDOLayer[layer_idx].ri_img.imgx1+dx;
    applet.SDOLayer[layer_idx].ri_img.imgy1=applet.SDOLayer[layer_idx].ri_img.imgy1+dy;
    applet.SDOLayer[layer_idx].ri_img.imgx2=applet.SDOLayer[layer_idx].ri_img.imgx2+dx;
    applet.SDOLayer[layer_idx].ri_img.imgy2=applet.SDOLayer[layer_idx].ri_img.imgy2+dy;
    applet.redraw();
    String labeltext="Delta x/y="+applet.SDOLayer[layer_idx].Dx;
    labeltext=labeltext+"/"+applet.SDOLayer[layer_idx].Dy;
    lbl_delta.setText(labeltext);
  }

  private sitapplet_main applet;
  /**
   * Index into applet.SDOLayer; every read and write in this window goes through it.
   */
  private int layer_idx;
  private int last_bright=0;
  private int last_contr=0;
  /**
   * True from a Move click until DeltaSelected runs; windowClosing reads it to decide whether to
   * restore the zoom mouse operation.
   */
  private boolean deltamode=false;
  private Label lbl_bright, lbl_contr, lbl_delta, lbl_status;
  private Scrollbar bar_bright, bar_contr;
  private Button button_update, button_move, button_reset_brightcon, button_reset_delta;

}
