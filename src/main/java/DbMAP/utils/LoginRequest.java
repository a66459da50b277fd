/*
 * A modal AWT dialog that asks for a username and password and reports whether the user confirmed.
 * Because the dialog is modal, ShowLoginDlg blocks in show() and then returns the flag set by
 * whichever handler closed it. The Login button or Enter stores the trimmed field texts and sets
 * the flag to true. Cancel, Escape or the close box set it to false. Callers read the public
 * TheUsername and ThePassword fields after ShowLoginDlg returns.
 */
package DbMAP.utils;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

public class LoginRequest extends Dialog implements ActionListener, WindowListener, KeyListener
{
	/**
	 * True only after Ok has run; ShowLoginDlg returns it once the dialog is disposed.
	 */
	boolean ExitButton;
	public String TheUsername = new String();
	public String ThePassword = new String();

	Button BtnLogin = new Button();
	Button BtnCancel = new Button();
	TextField TxtUsername = new TextField();
	TextField TxtPassword = new TextField();
	Label LblUser = new Label();
	Label LblPwd = new Label();

	public LoginRequest(Frame parent, String title)
	{
		super(parent,title);
		initComponents();
	}
	
	public LoginRequest(Dialog parent, String title)
	{
		super(parent,title);
		initComponents();
	}
	
	private void initComponents()
	{
		setModal(true);
		setResizable(false);
		ExitButton=false;
		TxtPassword.setEchoChar('*');
		TheUsername="";
		ThePassword="";
		Dimension scrsize = Toolkit.getDefaultToolkit().getScreenSize();
		setSize(new Dimension(300, 175));
		// Centres the fixed 300x175 window; on a 1920x1080 screen it is placed at (810, 453).
		setLocation(scrsize.width/2-getWidth()/2, scrsize.height/2-getHeight()/2);
		this.setLayout(null);
		BtnLogin.setLabel("Login");
		BtnLogin.setBounds(new Rectangle(214, 127, 70, 28));
		TxtPassword.setText("");
		TxtPassword.setBounds(new Rectangle(95, 88, 189, 24));
		TxtUsername.setText("");
		TxtUsername.setBounds(new Rectangle(95, 54, 189, 24));
		BtnCancel.setBounds(new Rectangle(139, 127, 70, 28));
		BtnCancel.setLabel("Cancel");
		LblUser.setText("Username");
		LblUser.setBounds(new Rectangle(15, 54, 70, 22));
		LblPwd.setBounds(new Rectangle(15, 88, 70, 22));
		LblPwd.setText("Password");
		this.add(LblUser, null);
		this.add(TxtUsername, null);
		this.add(LblPwd, null);
		this.add(TxtPassword, null);
		this.add(BtnLogin, null);
		this.add(BtnCancel, null);

		this.addWindowListener(this);
		BtnLogin.addActionListener(this);
		BtnCancel.addActionListener(this);
		// The key listener is added to the dialog and to both fields, so Enter and Escape work
		// whichever of them has focus.
		this.addKeyListener(this);
		TxtUsername.addKeyListener(this);
		TxtPassword.addKeyListener(this);
	}

	public boolean ShowLoginDlg()
	{
		// show() does not return until a handler disposes the modal dialog, so ExitButton already
		// holds the outcome.
		this.show();
		return ExitButton;
	}

	public void Ok()
	{
		// trim also strips leading and trailing spaces from the password.
		TheUsername=TxtUsername.getText().trim();
		ThePassword=TxtPassword.getText().trim();
		ExitButton=true;
		dispose();
	}
        
	public void Cancel()
	{
		ExitButton=false;
		dispose();
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource()==BtnLogin)
		{
			Ok();
		}
		else if (e.getSource()==BtnCancel)
		{
			Cancel();
		}
	}

	public void windowOpened(WindowEvent e)
	{
		
	}

	public void windowClosing(WindowEvent e)
	{
		ExitButton=false;
		dispose();
	}

	public void windowClosed(WindowEvent e)	{}

	public void windowIconified(WindowEvent e) {}

	public void windowDeiconified(WindowEvent e) {}

	public void windowActivated(WindowEvent e) {}

	public void windowDeactivated(WindowEvent e) {}

	public void keyTyped(KeyEvent e) {}

	public void keyPressed(KeyEvent e) {}

	/**
	 * Acting on key release means a held Enter or Escape triggers Ok or Cancel once.
	 */
	public void keyReleased(KeyEvent e)
 	{
		int KeyCode=e.getKeyCode();
		if (KeyCode==KeyEvent.VK_ESCAPE)
		{
			Cancel();
		}
		else if (KeyCode==KeyEvent.VK_ENTER)
		{
		  Ok();
		}
	}
}
