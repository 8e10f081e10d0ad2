/*
 * Tests the drawing program from outside: each test starts it through its main method, acts on the
 * window as a user would, and checks the pixels that result. Every action goes through the event
 * dispatch thread, with click, onEdt and callOnEdt. A menu or button click runs as a future,
 * because it stays busy while any modal dialog it opens is showing. The test thread meanwhile
 * polls with await and inDialog until that dialog appears, answers it, and then waits for the
 * future. The frame and canvas fields are shared by all helpers and are set again before each
 * test.
 */
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the program with Tableau.main, as its users do, and drives its window with real events:
 * mouse events sent to the canvas, menu items and buttons clicked, and the dialogs they open
 * answered. Results are read from the PNG that File > Sauvegarder writes, or from the canvas
 * painted into an image.
 */
class TableauTest {

	/**
	 * Static so that the static helpers, and main in the child JVM, can reach the same frame.
	 */
	private static JFrame frame;
	private static Tableau canvas;

	/**
	 * Shared by all tests in the class; save() overwrites the same canvas.png each time.
	 */
	@TempDir
	static File dir;

	@BeforeEach
	void start() throws Exception {
		frame = startProgram();
		// The first Tableau found in a depth-first walk of the frame.
		canvas = find(frame, Tableau.class, c -> true);
	}

	@AfterEach
	void closeWindows() throws Exception {
		// Disposes every window, dialogs included, so the next startProgram cannot pick up an old
		// frame that is still showing.
		onEdt(() -> {
			for (Window w : Window.getWindows()) w.dispose();
		});
	}

	@Test
	void mainShowsTheCanvasWithTheMenusAndTheStrokeButton() {
		assertNotNull(canvas);
		assertEquals("File", frame.getJMenuBar().getMenu(0).getText());
		assertEquals("Tools", frame.getJMenuBar().getMenu(1).getText());
		assertNotNull(strokeButton());
	}

	@Test
	void dragDrawsALineInTheCurrentColour() throws Exception {
		drag(50, 50, 200, 50);
		BufferedImage saved = save();
		assertEquals(Color.BLACK.getRGB(), saved.getRGB(125, 50));
		// Taking bits 24 and up gives the alpha, so 0 means the pixel ten rows below the line was
		// left transparent in the PNG.
		assertEquals(0, saved.getRGB(125, 60) >>> 24);
	}

	@Test
	void saveWritesTheCanvasAsPngOrSaysWhyItCannot() throws Exception {
		BufferedImage saved = save();
		assertEquals(500, saved.getWidth());
		assertEquals(500, saved.getHeight());

		// The click is not awaited yet: its future only ends once the error message has been
		// dismissed.
		Future<?> done = chooseFile("Sauvegarder", new File(dir, "missing/out.png"));
		assertTrue(message().startsWith("Impossible to save to the file"));
		done.get(10, SECONDS);
	}

	@Test
	void openShowsAPngAndKeepsTheCanvasWhenTheFileIsNoImage() throws Exception {
		BufferedImage red = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = red.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 100, 100);
		File png = new File(dir, "red.png");
		ImageIO.write(red, "png", png);
		chooseFile("Ouvrir", png).get(10, SECONDS);
		assertEquals(Color.RED.getRGB(), painted().getRGB(50, 50));

		File text = new File(dir, "notes.txt");
		Files.writeString(text.toPath(), "no image");
		Future<?> done = chooseFile("Ouvrir", text);
		assertTrue(message().startsWith("Impossible to open the file"));
		done.get(10, SECONDS);
		// The canvas still shows the red image from the earlier open.
		assertEquals(Color.RED.getRGB(), painted().getRGB(50, 50));
	}

	@Test
	void foregroundColourIsTheColourOfTheNextLine() throws Exception {
		pickColour("Foreground Color", Color.RED);
		drag(50, 50, 200, 50);
		assertEquals(Color.RED.getRGB(), save().getRGB(125, 50));
	}

	@Test
	void backgroundColourStartsOnTheBackgroundAndIsPaintedUnderTheDrawing() throws Exception {
		// The value returned is the colour the chooser started on, so the canvas background starts
		// white.
		assertEquals(Color.WHITE, pickColour("Background Color", Color.BLUE));
		assertEquals(Color.BLUE.getRGB(), painted().getRGB(10, 10));
		// The background shows in the painted canvas but is transparent in the saved PNG.
		assertEquals(0, save().getRGB(10, 10) >>> 24);
	}

	@Test
	void strokeDialogKeepsTheWidthAndCapItShows() throws Exception {
		Future<?> done = click(strokeButton());
		JTextField width = inDialog(JTextField.class, f -> true);
		onEdt(() -> {
			width.setText("12");
			// Fires the field's action listeners, as pressing Enter would.
			width.postActionEvent();
		});
		closeStrokeDialog(done);
		drag(100, 100, 300, 100);

		done = click(strokeButton());
		// The cap box is the combo whose first item is "CAP_BUTT", so index 0 selects the butt
		// cap.
		JComboBox<?> cap = inDialog(JComboBox.class, c -> c.getItemAt(0).equals("CAP_BUTT"));
		onEdt(() -> cap.setSelectedIndex(0));
		closeStrokeDialog(done);
		drag(100, 200, 300, 200);

		BufferedImage saved = save();
		assertEquals(12, thickness(saved, 200, 100));
		assertEquals(12, thickness(saved, 200, 200));
		// The first line keeps the square cap the dialog showed; the second has a butt cap.
		assertEquals(12, thickness(saved, 303, 100));
		assertEquals(0, thickness(saved, 303, 200));
	}

	@Test
	void strokeDialogResetsAWidthThatIsNoNumberOrNegative() throws Exception {
		Future<?> done = click(strokeButton());
		JTextField width = inDialog(JTextField.class, f -> true);
		for (String bad : new String[] {"wide", "-3"}) {
			onEdt(() -> {
				width.setText(bad);
				width.postActionEvent();
			});
			// Each bad entry must put the text back to "1.0". Posting the action and reading the
			// text are queued in order, so the read sees the result.
			assertEquals("1.0", callOnEdt(width::getText));
		}
		closeStrokeDialog(done);
		drag(100, 100, 300, 100);
		assertEquals(1, thickness(save(), 200, 100));
	}

	@Test
	void quitEndsTheProgramWithStatusZero() throws Exception {
		// Runs in a separate JVM so that ending the program ends only the child. The child runs
		// this class's main, using the same java binary and class path as this test.
		Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "TableauTest").inheritIO().start();
		try {
			assertTrue(child.waitFor(30, SECONDS));
			assertEquals(0, child.exitValue());
		} finally {
			// Kills the child if it has not exited, so a hung child is never left running.
			child.destroyForcibly();
		}
	}

	/** Run by the Quit test in a child JVM: starts the program and clicks File > Quit. */
	public static void main(String[] args) throws Exception {
		// Sets frame so that menuItem can search its menu bar.
		frame = startProgram();
		click(menuItem("Quit"));
	}

	private static JFrame startProgram() throws Exception {
		// The window can appear after main returns, so await keeps polling until a JFrame is
		// showing.
		Tableau.main(new String[0]);
		return await(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JFrame && w.isShowing()) return (JFrame) w;
			return null;
		});
	}

	private static void drag(int x1, int y1, int x2, int y2) throws Exception {
		onEdt(() -> {
			// A single drag event jumps straight to the end point, so each drag is one straight
			// segment.
			canvas.dispatchEvent(mouse(MouseEvent.MOUSE_PRESSED, x1, y1));
			canvas.dispatchEvent(mouse(MouseEvent.MOUSE_DRAGGED, x2, y2));
			canvas.dispatchEvent(mouse(MouseEvent.MOUSE_RELEASED, x2, y2));
		});
	}

	private static MouseEvent mouse(int id, int x, int y) {
		return new MouseEvent(canvas, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
				x, y, 1, false, MouseEvent.BUTTON1);
	}

	private static BufferedImage painted() throws Exception {
		return callOnEdt(() -> {
			// Painting into an ARGB image of the canvas's current size captures what is on screen,
			// background included.
			BufferedImage image = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			canvas.paint(g);
			g.dispose();
			return image;
		});
	}

	/** Counts the drawn pixels of column x within 20 pixels of y. */
	private static int thickness(BufferedImage image, int x, int y) {
		int n = 0;
		for (int i = y - 20; i <= y + 20; i++)
			if (image.getRGB(x, i) >>> 24 != 0) n++;
		return n;
	}

	private static BufferedImage save() throws Exception {
		File file = new File(dir, "canvas.png");
		// Waiting for the click means the PNG has been written before it is read back.
		chooseFile("Sauvegarder", file).get(10, SECONDS);
		return ImageIO.read(file);
	}

	private static Future<?> chooseFile(String item, File file) throws Exception {
		// The future is returned without waiting, so a caller can first answer any message the
		// save or open shows.
		Future<?> done = click(menuItem(item));
		JFileChooser chooser = inDialog(JFileChooser.class, c -> true);
		onEdt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		return done;
	}

	/** Picks a colour in the chooser that the menu item opens, and returns the one it started on. */
	private static Color pickColour(String item, Color colour) throws Exception {
		Future<?> done = click(menuItem(item));
		JColorChooser chooser = inDialog(JColorChooser.class, c -> true);
		Color start = callOnEdt(() -> {
			Color old = chooser.getColor();
			chooser.setColor(colour);
			return old;
		});
		// The OK button is found by the look and feel's own OK label text.
		String ok = UIManager.getString("ColorChooser.okText");
		click(find(SwingUtilities.getWindowAncestor(chooser), JButton.class, b -> ok.equals(b.getText())));
		done.get(10, SECONDS);
		return start;
	}

	private static void closeStrokeDialog(Future<?> done) throws Exception {
		// Finishes only when the stroke dialog has closed and its click has returned.
		click(inDialog(JButton.class, b -> b.getText().equals("close")));
		done.get(10, SECONDS);
	}

	/** Reads the message that a JOptionPane shows, then clicks its button. */
	private static String message() throws Exception {
		JOptionPane pane = inDialog(JOptionPane.class, p -> true);
		// The pane's first button. Its message is read after the click has been queued.
		click(find(pane, JButton.class, b -> true));
		return (String) pane.getMessage();
	}

	private static JButton strokeButton() {
		return find(frame, JButton.class, b -> b.getText().equals("Stroke"));
	}

	private static JMenuItem menuItem(String text) {
		// Searches the menus from left to right and returns the first item whose text matches
		// exactly.
		for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++)
			for (Component c : frame.getJMenuBar().getMenu(i).getMenuComponents())
				if (((JMenuItem) c).getText().equals(text)) return (JMenuItem) c;
		throw new AssertionError("no menu item " + text);
	}

	/** Clicks the button on the event dispatch thread; the future ends when the click has been handled. */
	private static Future<?> click(AbstractButton button) {
		// Queued with invokeLater so that the test thread is not blocked by a modal dialog the
		// click opens.
		FutureTask<Void> task = new FutureTask<>(button::doClick, null);
		SwingUtilities.invokeLater(task);
		return task;
	}

	private static <T> T inDialog(Class<T> type, Predicate<T> test) throws Exception {
		return await(() -> {
			for (Window w : Window.getWindows()) {
				// Skips the main frame and hidden windows, so only an open dialog can match.
				T found = w != frame && w.isShowing() ? find(w, type, test) : null;
				if (found != null) return found;
			}
			return null;
		});
	}

	/**
	 * Pre-order, depth-first search that returns the first match, or null if there is none.
	 */
	private static <T> T find(Component c, Class<T> type, Predicate<T> test) {
		if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type, test);
				if (found != null) return found;
			}
		return null;
	}

	private static <T> T await(Callable<T> probe) throws Exception {
		// Tries 100 times, 100 ms apart, which is about ten seconds before it fails. The probe
		// runs on the event dispatch thread so that it reads the component tree there.
		for (int i = 0; i < 100; i++) {
			T found = callOnEdt(probe);
			if (found != null) return found;
			Thread.sleep(100);
		}
		throw new AssertionError("nothing showed up");
	}

	private static <T> T callOnEdt(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		SwingUtilities.invokeLater(task);
		// Throws TimeoutException if the event dispatch thread stays busy for more than ten
		// seconds.
		return task.get(10, SECONDS);
	}

	private static void onEdt(Runnable run) throws Exception {
		// Blocks until run has finished. Like all of the test's waits, it must be called from the
		// test thread, not from the event dispatch thread.
		SwingUtilities.invokeAndWait(run);
	}
}
