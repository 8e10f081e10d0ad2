/*
 * Runs a small paint program: a fixed-size canvas inside a frame with File and Tools menus and a
 * toolbar. Freehand lines drawn with the mouse go into an off-screen ARGB image through its
 * Graphics2D bg. paintComponent fills the component with the background color and then draws that
 * image on top, so transparent pixels show the background color. The menus change the foreground
 * and background colors, load an image file in place of the canvas image, or write the canvas as
 * PNG, and the toolbar's stroke action edits bg's stroke through ModifyStrokeDialog. bufferedImage
 * and bg are shared by all of these, and ouvrir replaces them together.
 */
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

public class Tableau extends JComponent {

	/**
	 * Previous drag point; each drag event draws from here to the new point and then moves it.
	 */
	private int lastX,lastY;
	/**
	 * True between a mouse press and release; drag events are ignored while it is false.
	 */
	private boolean paint = false;

	private BufferedImage bufferedImage; // The current image
	/**
	 * Graphics of bufferedImage; all drawing, the current stroke and the drawing color go through
	 * it.
	 */
	private Graphics2D bg;
	JFileChooser fileChooser = new JFileChooser() ;
	private final FileNameExtensionFilter filter = new FileNameExtensionFilter("png file","png");

	/**
	 * Canvas width and height in pixels; they set the component's preferred size and the area
	 * cleared at startup.
	 */
	private int l,h; // The rectangle Size

	private Color color = Color.BLACK; // The drawing color
	/**
	 * Painted behind the image on every repaint rather than stored in it, so changing it recolors
	 * all transparent pixels and is not written by save.
	 */
	private Color bgcolor = Color.WHITE; // This is the background color

	private final JFrame frame = new JFrame();

	// Swing format for frame
	private Tableau(int l,int h) {

		// Builds the canvas, menus, toolbar and mouse handlers, clears the image and shows the
		// frame, so constructing it is all that starting the program needs.
		this.l=l;
		this.h=h;

		bufferedImage = new BufferedImage(l, h, BufferedImage.TYPE_4BYTE_ABGR); // establish the bufferedImage
		bg = bufferedImage.createGraphics();


		JPanel layoutPanel = new JPanel();
		layoutPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(10,10,10,10),
				BorderFactory.createBevelBorder(BevelBorder.RAISED)));
		layoutPanel.setLayout(new BorderLayout());

		setPreferredSize(new Dimension(l,h));
		setMaximumSize(getPreferredSize());

		layoutPanel.add(this,BorderLayout.CENTER);

		// BoxLayout respects maximum sizes, so fixing the panel at its preferred size keeps it
		// from stretching and lets the glue on either side take the extra width.
		layoutPanel.setMaximumSize(layoutPanel.getPreferredSize());

		Box controlPanel = Box.createHorizontalBox(); // set a horizontal box container
		controlPanel.add(Box.createHorizontalGlue());
		controlPanel.add(layoutPanel);
		controlPanel.add(Box.createHorizontalGlue());

		frame.getContentPane().add(controlPanel,BorderLayout.CENTER);

		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);



		/**************************************************************************************
		 * 
		 * Menu : File/Quit
		 * 
		 *************************************************************************************/
		JMenuBar menuBar = new JMenuBar();
		// build the File menu
		JMenu fileMenu = new JMenu("File");
		// add menu items to the File menu
		// example: add the “Quit” menu item
		JMenuItem quitItem = new JMenuItem("Quit");
		quitItem.setMnemonic(KeyEvent.VK_Q);
		quitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, KeyEvent.CTRL_DOWN_MASK));
		quitItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				System.exit(0); // exit the program
			}

		});
		fileMenu.add(quitItem);
		
		JMenuItem openFileItem = new JMenuItem("Ouvrir");
		openFileItem.setMnemonic(KeyEvent.VK_O);
		openFileItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_DOWN_MASK));
		openFileItem.addActionListener(new ActionListener() {
		    
			public void actionPerformed(ActionEvent ae) {
				fileChooser.addChoosableFileFilter(filter);
				// The chosen file is passed to ouvrir only when the user approves the dialog.
				if (fileChooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
					ouvrir(fileChooser.getSelectedFile());
				}
			}

		});
		fileMenu.add(openFileItem);

		JMenuItem saveFileItem = new JMenuItem("Sauvegarder");
		saveFileItem.setMnemonic(KeyEvent.VK_S);
		saveFileItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_DOWN_MASK));
		saveFileItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				fileChooser.addChoosableFileFilter(filter);
				if (fileChooser.showSaveDialog(frame)== JFileChooser.APPROVE_OPTION) { 
					save(fileChooser.getSelectedFile());
				}
			}

		});
		fileMenu.add(saveFileItem);

		// add the File menu to the menu bar
		menuBar.add(fileMenu);


		/**************************************************************************************
		 * 
		 * Menu : Tools/Color…
		 * 
		 *************************************************************************************/
		JMenu toolMenu = new JMenu("Tools");
		// add menu items to the Tools menu
		// example: add the “Color…” item
		JMenuItem colorItem = new JMenuItem("Foreground Color");
		colorItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK));
		colorItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				Color c = JColorChooser.showDialog(frame, "Choose foreground color", color);
				// A null result means the chooser was cancelled, so the old color stays; a new
				// color takes effect at the next mouse press, which copies it into bg.
				if (c != null) color =c;
			}
		});
		toolMenu.add(colorItem);


		JMenuItem bgcolorItem = new JMenuItem("Background Color");
		bgcolorItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, KeyEvent.CTRL_DOWN_MASK));
		bgcolorItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				Color c = JColorChooser.showDialog(frame, "Choose background color", bgcolor);
				if (c != null) {
					bgcolor =c;
					// Repainting is enough because the background is drawn only in paintComponent.
					repaint();
				}
			}
		});
		toolMenu.add(bgcolorItem);

		// add the Tools menu to the menu bar
		menuBar.add(toolMenu);

		frame.setJMenuBar(menuBar);

		/****************************************************************************************
		 * TOOLBAR
		 ***************************************************************************************/
		JToolBar toolBar = new JToolBar( ); // Create the toolBar—a container

		// The STROKE Action
		class StrokeAction extends AbstractAction {
			/**
			 * Toolbar action that opens the stroke dialog on bg's current stroke and installs the
			 * result.
			 */
			public StrokeAction() {
				super ("Stroke"); // the action name
				putValue(Action.ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_DOWN_MASK));
				putValue(Action.MNEMONIC_KEY,new Integer(KeyEvent.VK_S));
				putValue (Action.SHORT_DESCRIPTION,  "Stroke");
			}
			public void actionPerformed(ActionEvent ae) {
				BasicStroke stroke=null;
				// With no graphics context or a non-BasicStroke stroke, the dialog starts from its
				// default stroke; a null result, meaning nothing changed, leaves the stroke
				// untouched.
				if (bg==null)
					stroke = ModifyStrokeDialog.dialoguer(frame);
				else {
					Stroke obj = bg.getStroke();
					if (obj instanceof BasicStroke) {
						BasicStroke basic =  (BasicStroke) obj;
						stroke = ModifyStrokeDialog.dialoguer(frame,basic);
					} else 	stroke = ModifyStrokeDialog.dialoguer(frame);
				}
				if (bg !=null && stroke!=null)
					bg.setStroke(stroke);
			}
			boolean updateEnabled() {
				if ((bg != null) && (bg.getStroke() instanceof BasicStroke)) {
					setEnabled( true  ); // on
					return true;
				} else {
					setEnabled( false ); // off
					return false;
				}
			}
			/**
			 * Re-evaluated on every query, so the action reports itself enabled only while bg
			 * holds a BasicStroke.
			 */
			public boolean isEnabled() {
				return updateEnabled( );
			}
		} // end class StrokeAction

		// add buttons/menuItems and other components to the toolBar
		toolBar.add(new StrokeAction());

		frame.getContentPane().add(toolBar, BorderLayout.NORTH);

		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				lastX = e.getX();lastY = e.getY();paint = true;
				// The color is applied at each press, so a color picked between strokes is used
				// for the next one.
				bg.setColor(color);
			}
			public void mouseReleased(MouseEvent e) {
				paint=false;
			}
		});

		addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent e) {
				if (!paint) return;
				int x,y;
				x=lastX;y=lastY;
				lastX=e.getX();lastY=e.getY();
				// Drawing into the image rather than the screen keeps the line across repaints;
				// repaint then copies the image to the component.
				bg.drawLine(x,y,lastX,lastY);
				repaint();
			}
		});

		// Clear writes fully transparent pixels over the whole image; SRC_OVER is restored
		// afterwards so later lines blend instead of erasing.
		bg.setComposite(AlphaComposite.Clear);

		bg.fillRect(0, 0, l, h); 

		bg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));

		frame.pack();
		frame.setVisible(true);
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		Graphics2D g    = (Graphics2D) graphics;
		g.setPaint(bgcolor);
		Dimension d = getSize();
		g.fill(new Rectangle(0,0,d.width,d.height));
		// The image is drawn at its own size from the top-left corner, so a loaded image larger
		// than the component is clipped and a smaller one leaves background around it.
		g.drawImage(bufferedImage, 0, 0, null);

	}

	/**
	 * Replaces the canvas image with the one read from file. An I/O error and a null result from
	 * ImageIO.read both show a message and keep the current image.
	 */
	private void ouvrir(File file) {
		BufferedImage image;
		try {
			image = ImageIO.read(file);
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(this,
					"Impossible to open the file "+file.toString());
			return;
		}
		// ImageIO.read returns null when no reader understands the file
		if (image == null) {
			JOptionPane.showMessageDialog(this,
					"Impossible to open the file "+file.toString());
			return;
		}
		bufferedImage = image;
		// The new context starts with its own default stroke, so a stroke chosen earlier stays
		// with the disposed context.
		if (bg!=null) bg.dispose();
		bg = bufferedImage.createGraphics();
		
		
		
		repaint();
	}

	private void save(File file) {
		try {
			// The file name is used as given, with no extension added.
			ImageIO.write(bufferedImage, "png", file);
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(this, "Impossible to save to the file "+file.toString());
		}
	}






	private static void createGUI() {
		new Tableau(500,500);
	}

	public static void main(String[] args) {
		// Builds the GUI on the event dispatch thread, where Swing components are meant to be
		// created.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() { createGUI();}
		});
	}



}
