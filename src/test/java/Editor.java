/*
 * Boots the one shared editor for the tests, after deleting any MyGameProject left from an earlier
 * run, and records what the first start showed. It reaches Main's private static fields and
 * methods by reflection and feeds Swing synthetic mouse and key events. Work that touches
 * components goes through edt, which runs it on the event thread, waits, rethrows its exception
 * and then lets follow-up events settle. Anything that opens a modal dialog must be started with
 * later or clickLater; dialog then polls the windows for the title, and answer or choose completes
 * it.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * The tests' way into the one editor the whole run shares: it starts Main.main once, on a first
 * start (no MyGameProject yet), and drives it on the event thread as a user would.
 */
final class Editor {
    /**
     * A path relative to the working directory; start deletes it so Main sees a first start.
     */
    static final File PROJECT = new File("MyGameProject");
    private static boolean started;
    /** What the Project tab listed right after the first start. */
    static java.util.List<String> listedAtStart;
    /** The scene's objects' bounds right after the first start, by name. */
    static java.util.Map<String, java.awt.geom.Rectangle2D> boundsAtStart;

    private Editor() {}

    /**
     * Synchronized with the started flag, so only the first caller boots the editor and every
     * later call returns at once.
     */
    static synchronized void start() throws Exception {
        if (started) return;
        if (PROJECT.exists()) {
            try (Stream<Path> paths = Files.walk(PROJECT.toPath())) {
                // Reverse path order puts each file before the directory that holds it, so each
                // directory is already empty when it is deleted.
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Main.main(new String[0]);
        long end = System.currentTimeMillis() + 20000;
        // Polls every 50 ms for up to 20 s until Main has a current scene file and the frame is
        // showing.
        while (get("currentSceneFile") == null || !frame().isShowing()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the editor did not start");
            Thread.sleep(50);
        }
        started = true;
        idle();
        // Both snapshots are read on the event thread once the editor has settled, before any test
        // changes the project or the scene.
        listedAtStart = edt(() -> {
            java.util.List<String> names = new java.util.ArrayList<>();
            DefaultMutableTreeNode root = get("projectFilesRootNode");
            for (int i = 0; i < root.getChildCount(); i++) names.add(root.getChildAt(i).toString());
            return names;
        });
        boundsAtStart = edt(() -> {
            java.util.Map<String, java.awt.geom.Rectangle2D> bounds = new java.util.HashMap<>();
            for (Main.GameObject o : Main.gameObjects) bounds.put(o.getName(), o.getBounds());
            return bounds;
        });
    }

    /** Starts the editor if needed and loads demo.scene afresh, in scene view with nothing running. */
    static void demo() throws Exception {
        start();
        closeDialogs();
        // Reloading demo.scene from disk gives each test the same scene, whatever the previous
        // test changed.
        call("loadScene", new File(PROJECT, "demo.scene"));
        call("resetView");
        // Cleared so that consoleText shows only what this test caused.
        run(() -> console().setText(""));
    }

    static JFrame frame() { return get("frame"); }

    @SuppressWarnings("unchecked")
    static <T> T get(String name) {
        try {
            Field f = Main.class.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) throws Exception {
        Field f = Main.class.getDeclaredField(name);
        f.setAccessible(true);
        // The field is looked up on the calling thread but written on the event thread.
        edt(() -> { f.set(null, value); return null; });
    }

    /** Calls one of Main's own methods on the event thread, where no component leads to it. */
    static <T> T call(String name, Object... args) throws Exception {
        // Takes the first declared method with this name and argument count; argument types are
        // not compared. It is invoked with a null receiver, so only static methods work.
        for (Method m : Main.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                @SuppressWarnings("unchecked")
                T result = (T) edt(() -> m.invoke(null, args));
                return result;
            }
        }
        throw new AssertionError("no method " + name);
    }

    static void run(Runnable r) throws Exception { edt(() -> { r.run(); return null; }); }

    /**
     * Must be called off the event thread, since invokeAndWait refuses to run from it. Exceptions
     * thrown by the callable are caught and rethrown here; for a reflective call the
     * InvocationTargetException is unwrapped, so a test sees the method's own exception, such as a
     * ParseException. Errors are not caught inside the lambda, so invokeAndWait reports them as an
     * InvocationTargetException.
     */
    static <T> T edt(Callable<T> c) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try { result.set(c.call()); } catch (Exception e) { error.set(e); }
        });
        if (error.get() instanceof InvocationTargetException ite && ite.getCause() instanceof Exception cause) throw cause;
        if (error.get() != null) throw error.get();
        // Lets events the work queued run before the caller checks the result.
        idle();
        return result.get();
    }

    /** For what opens a modal dialog: runs it later, so the test can answer the dialog. */
    static void later(Runnable r) { SwingUtilities.invokeLater(r); }

    /**
     * Three empty round trips through the event queue let queued events, and those they queue in
     * turn, run first; a chain of invokeLater calls deeper than that can still be pending on
     * return.
     */
    static void idle() throws Exception {
        for (int i = 0; i < 3; i++) SwingUtilities.invokeAndWait(() -> {});
    }

    static JMenuItem menu(String... path) { return walk(frame().getJMenuBar().getComponents(), path); }

    /** A button of the menu bar's toolbar, by its text or its tooltip. */
    static AbstractButton toolbar(String name) {
        // Searches the whole menu bar depth first and returns null when no button matches.
        return find(frame().getJMenuBar(), AbstractButton.class, b -> name.equals(b.getText()) || name.equals(b.getToolTipText()));
    }

    /** Selects the object's node in the scene tree and deletes it with Edit > Delete. */
    static void delete(String name) throws Exception {
        select(sceneTree(), sceneNode(name));
        click(menu("Edit", "Delete"));
    }

    static void click(AbstractButton b) throws Exception { run(b::doClick); }

    static void clickLater(AbstractButton b) { later(b::doClick); }

    /** The item of a popup menu, by its path of texts. */
    static JMenuItem item(JPopupMenu popup, String... path) { return walk(popup.getComponents(), path); }

    /**
     * Each step searches only the current level, and the last item there with that text wins. Only
     * a JMenu moves the search one level down. For example "File", "New Scene" finds the File menu
     * among the bar's components, then New Scene among that menu's items. The item for the last
     * step is returned.
     */
    private static JMenuItem walk(Component[] items, String... path) {
        JMenuItem found = null;
        for (String step : path) {
            found = null;
            for (Component c : items) {
                if (c instanceof JMenuItem i && step.equals(i.getText())) found = i;
            }
            if (found == null) throw new AssertionError("no menu item " + step);
            if (found instanceof JMenu m) items = m.getMenuComponents();
        }
        return found;
    }

    /**
     * Polls all windows every 50 ms for up to 10 s for a showing JDialog whose title matches
     * exactly, reading window state from the test thread.
     */
    static JDialog dialog(String title) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog d && d.isShowing() && title.equals(d.getTitle())) return d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog titled " + title);
    }

    static void answer(String title, String button) throws Exception {
        JDialog d = dialog(title);
        // Clicks the first button, in depth-first order, whose text matches.
        click(find(d, AbstractButton.class, b -> button.equals(b.getText())));
    }

    static void answer(String title, String text, String button) throws Exception {
        JDialog d = dialog(title);
        // The first editable text component in the dialog, taken to be its input field.
        JTextComponent field = find(d, JTextComponent.class, t -> t.isEditable());
        run(() -> field.setText(text));
        click(find(d, AbstractButton.class, b -> button.equals(b.getText())));
    }

    /**
     * Disposes every showing dialog, so one left open by an earlier failed test cannot block this
     * one.
     */
    static void closeDialogs() throws Exception {
        run(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) w.dispose();
            }
        });
    }

    @SuppressWarnings("unchecked")
    static <T extends Component> T find(Container root, Class<T> type, java.util.function.Predicate<T> test) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test((T) c)) return (T) c;
            if (c instanceof Container inner) {
                T found = find(inner, type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    static JTextArea console() { return get("consoleTextArea"); }

    static String consoleText() throws Exception {
        // Settles the queue first, so console output that was still queued is included.
        idle();
        return edt(() -> console().getText());
    }

    static JComponent canvas() { return get("canvasPanel"); }

    static JTree sceneTree() { return get("sceneTree"); }

    static JTree projectTree() { return get("projectFilesTree"); }

    /**
     * The first object in the scene list with exactly this name, or null.
     */
    static Main.GameObject object(String name) {
        for (Main.GameObject o : Main.gameObjects) if (o.getName().equals(name)) return o;
        return null;
    }

    /**
     * DefaultMutableTreeNode's depth-first enumeration is postorder, so children are tested before
     * their parents and the root comes last; the first node whose user object passes is returned,
     * or null.
     */
    static DefaultMutableTreeNode node(JTree tree, java.util.function.Predicate<Object> test) {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        for (var e = root.depthFirstEnumeration(); e.hasMoreElements();) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
            if (test.test(n.getUserObject())) return n;
        }
        return null;
    }

    static DefaultMutableTreeNode sceneNode(String name) {
        // Object nodes are matched by the object's name; any other node is matched when its user
        // object equals the name, as a plain string label would.
        return node(sceneTree(), u -> u instanceof Main.GameObject g ? g.getName().equals(name) : name.equals(u));
    }

    /** The text of a scene tree row as drawn, after checking that the row is as wide as that text. */
    static String rowText(DefaultMutableTreeNode node) throws Exception {
        JTree tree = sceneTree();
        return edt(() -> {
            javax.swing.JLabel drawn = (javax.swing.JLabel) tree.getCellRenderer()
                    .getTreeCellRendererComponent(tree, node, false, false, true, 0, false);
            int row = tree.getPathBounds(new TreePath(node.getPath())).width;
            if (row != drawn.getPreferredSize().width) throw new AssertionError("row " + row + " cuts off " + drawn.getText());
            return drawn.getText();
        });
    }

    static DefaultMutableTreeNode fileNode(String fileName) {
        return node(projectTree(), u -> u instanceof File f && f.getName().equals(fileName));
    }

    /**
     * Setting the selection path notifies the tree's selection listeners, as a user's click on the
     * row would.
     */
    static void select(JTree tree, DefaultMutableTreeNode node) throws Exception {
        run(() -> tree.setSelectionPath(new TreePath(node.getPath())));
    }
    /** A mouse event on a component, as the user's hand would send it. */
    static void mouse(Component c, int id, int x, int y, int button, int clicks) throws Exception {
        int mask = id == MouseEvent.MOUSE_RELEASED || id == MouseEvent.MOUSE_CLICKED ? 0
                : button == MouseEvent.BUTTON2 ? MouseEvent.BUTTON2_DOWN_MASK
                : button == MouseEvent.BUTTON3 ? MouseEvent.BUTTON3_DOWN_MASK : MouseEvent.BUTTON1_DOWN_MASK;
        int b = id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : button;
        run(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mask, x, y, clicks, false, b)));
    }

    /** Presses a button at one point, drags to another and lets go. */
    static void drag(Component c, int button, int x1, int y1, int x2, int y2) throws Exception {
        mouse(c, MouseEvent.MOUSE_PRESSED, x1, y1, button, 1);
        mouse(c, MouseEvent.MOUSE_DRAGGED, (x1 + x2) / 2, (y1 + y2) / 2, button, 0);
        mouse(c, MouseEvent.MOUSE_DRAGGED, x2, y2, button, 0);
        mouse(c, MouseEvent.MOUSE_RELEASED, x2, y2, button, 1);
    }

    /** A right-click on a tree row, which opens that row's popup menu. */
    static JPopupMenu popupFor(JTree tree, DefaultMutableTreeNode node) throws Exception {
        // Closing earlier popups first keeps the search below from finding a stale one.
        closePopups();
        java.awt.Rectangle r = edt(() -> {
            TreePath path = new TreePath(node.getPath());
            tree.scrollPathToVisible(path);
            return tree.getPathBounds(path);
        });
        // 5 px into the row and halfway down it, after the row has been scrolled into view.
        int x = r.x + 5, y = r.y + r.height / 2;
        // Press, release and click are all sent with button 3, so the popup opens whichever of
        // these events the tree's listener reacts to.
        mouse(tree, MouseEvent.MOUSE_PRESSED, x, y, MouseEvent.BUTTON3, 1);
        mouse(tree, MouseEvent.MOUSE_RELEASED, x, y, MouseEvent.BUTTON3, 1);
        mouse(tree, MouseEvent.MOUSE_CLICKED, x, y, MouseEvent.BUTTON3, 1);
        // Every window is searched, because a popup can sit in a frame's layered pane or in a
        // window of its own.
        for (Window w : Window.getWindows()) {
            JPopupMenu p = find(w, JPopupMenu.class, JPopupMenu::isShowing);
            if (p != null) return p;
        }
        throw new AssertionError("no popup menu for " + node);
    }

    static void closePopups() throws Exception { run(() -> MenuSelectionManager.defaultManager().clearSelectedPath()); }

    /** File > New Scene, with the name picked in the file chooser. */
    static void newScene(String name) throws Exception {
        // Run later, since the menu item opens a modal file chooser that choose then finds and
        // completes.
        clickLater(menu("File", "New Scene"));
        choose("New Scene", new File(PROJECT, name).getAbsoluteFile());
    }

    /** Picks a file in the file chooser dialog with this title and approves it. */
    static void choose(String title, File file) throws Exception {
        JFileChooser chooser = find(dialog(title), JFileChooser.class, c -> true);
        // approveSelection closes the chooser as if its approve button had been pressed, with the
        // file just set.
        run(() -> { chooser.setSelectedFile(file); chooser.approveSelection(); });
    }

    static void key(int keyCode, boolean pressed) throws Exception {
        Component c = canvas();
        // Sent to the canvas with no modifiers and no key character, only the key code.
        run(() -> c.dispatchEvent(new KeyEvent(c, pressed ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED,
                System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED)));
    }

    /** What the canvas paints, as an image. */
    static BufferedImage paintCanvas() throws Exception {
        JComponent canvas = canvas();
        return edt(() -> {
            // Sized to the canvas as laid out now; a canvas of zero width or height would make the
            // BufferedImage constructor throw.
            BufferedImage image = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            canvas.paint(g);
            g.dispose();
            return image;
        });
    }

    static int count(BufferedImage image, Color color) {
        int n = 0;
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                if ((image.getRGB(x, y) & 0xFFFFFF) == (color.getRGB() & 0xFFFFFF)) n++;
        return n;
    }

    /** Where a world point shows on the canvas now. */
    static Point screen(double x, double y) throws Exception { return call("worldToScreen", new Point2D.Double(x, y)); }

    /**
     * Checks the condition on the event thread every 50 ms, for up to 10 s.
     */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!edt(condition)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }
}
