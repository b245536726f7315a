/*
 * Runs a Swing 2D scene editor with a play mode, and keeps the editor's state in static fields of
 * one class. The scene is a list of GameObject subclasses, and nodes in a JTree mirror that list
 * one to one. Tree edits, canvas clicks, menus and the inspector change the list and the tree
 * together, and selection always passes through selectGameObject, which updates the tree, the
 * inspector panel and the canvas highlight. Drawing and hit testing use createCameraTransform,
 * which maps world to screen through either the editor's pan and zoom or the active Camera2D. Play
 * starts a Swing timer that steps CharacterBody2D physics against box colliders, and stop puts the
 * bodies back. Scene file contents are never read or written, so only a file's name picks demo or
 * empty content; a second tree browses and edits the project folder, and System.out and System.err
 * appear in a console tab.
 */
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Every editor field and helper is static, so there is one editor per JVM. Swing listeners, the
 * Swing Timer and the startup lambda all run on the event-dispatch thread, and that is where the
 * scene list, the tree model and the selection are changed.
 */
public class Main {
	/**
	 * The clipboard is cleared whenever a scene is loaded, so it never holds objects from an
	 * earlier scene.
	 * After a cut, clipboardObject is the live object in the scene and clipboardObjectId is its
	 * id. After a copy, it is a detached copy and the id is null. isCutOperation tells the two
	 * apart.
	 * The scene tree greys out the matching row only while a cut is pending.
	 */
	private static GameObject clipboardObject = null;
	/**
	 * Set only by cutGameObjectNode. pasteGameObjectNode looks up the tree node with this id to
	 * confirm the cut object is still in the scene, and deleteGameObjectNode compares against it
	 * to drop a pending cut of the object being deleted.
	 */
	private static UUID clipboardObjectId = null; // To track original ID if needed
	/**
	 * SceneTreeCellRenderer also reads this to grey the cut row. A completed cut paste clears it
	 * together with the two fields above, while a copy leaves the clipboard in place for repeated
	 * pastes.
	 */
	private static boolean isCutOperation = false; // To differentiate cut from copy

	// --- Inner Shape Classes (Square for example) ---
	private static class Square extends GameObject {
		/**
		 * Public so that createCopy and the inspector can read them directly. x, y is the top-left
		 * corner, so the bounds start at the same point as the drawn rectangle.
		 */
		public double width, height;

		public Square(double x, double y, double width, double height) {
			super(x, y);
			this.width = width;
			this.height = height;
			this.name =  "Square";
		}

		@Override public void draw(Graphics2D g2d) {
			// Draw at the object's world position (x, y); the canvas applies the camera transform
			g2d.setColor(this.color);
			// The int casts truncate toward zero while getBounds keeps the doubles, so a Square at
			// x = 10.7 is filled from world unit 10 but hit-tested from 10.7.
			g2d.fillRect((int) x, (int) y, (int) width, (int) height);
		}

		/**
		 * Collider checks, click hit tests, the selection outline and the minimap all read this
		 * rectangle, so it defines the shape's footprint for every editor feature.
		 */
		@Override public Rectangle2D getBounds() { return new Rectangle2D.Double(x, y, width, height); }
	}

    /**
     * Unlike Square, a Circle's x, y is its centre, not a corner. addGameObjectCentered works from
     * the bounds' centre, so it still centres a Circle correctly.
     */
    private static class Circle extends GameObject {
        public double radius;

        public Circle(double x, double y, double radius) {
            super(x, y);
            this.radius = radius;
            this.name = "Circle";
        }

        @Override
        public void draw(Graphics2D g2d) {
            g2d.setColor(color);
            // Converts the centre to the oval's top-left corner: radius 20 at (100, 100) fills the
            // box from (80, 80) with width and height 40.
            g2d.fillOval((int) (x - radius), (int) (y - radius), (int) (2 * radius), (int) (2 * radius));
        }

        @Override
        public Rectangle2D getBounds() {
            // This is the same box as the drawn oval, so a press on a box corner outside the
            // circle still selects it, and collisions treat the circle as a square.
            return new Rectangle2D.Double(x - radius, y - radius, 2 * radius, 2 * radius);
        }

        @Override
        public Point2D getCenterWorld() {
            // Returns x, y directly. This equals the default bounds-centre result, so the gizmos
            // sit on the circle's centre either way.
            return new Point2D.Double(x, y);
        }
    }

    /**
     * An upward-pointing equilateral triangle whose x, y is the apex, not a corner. size is the
     * width of the base.
     */
    private static class Triangle extends GameObject {
        public double size;

        public Triangle(double x, double y, double size) {
            super(x, y);
            this.size = size;
            this.name = "Triangle";
        }

        private int getHeight() {
            // Height of an equilateral triangle, sqrt(3)/2 of the side, truncated to whole units:
            // size 40 gives 34.64, so 34.
            return (int) (Math.sqrt(3) / 2 * size);
        }

        @Override
        public void draw(Graphics2D g2d) {
            int h = getHeight();
            // Truncated half of the base: size 40 gives 20, so the base runs from x - 20 to x + 20
            // at y + 34.
            int halfSize = (int) (size / 2);

            // The apex is at (x, y) with the base corners halfSize to the left and right of it.
            int[] xPoints = { (int) x, (int) (x + halfSize), (int) (x - halfSize) };
            int[] yPoints = { (int) y, (int) (y + h), (int) (y + h) };

            g2d.setColor(color);
            // The three points are the apex, the lower right and the lower left corner;
            // fillPolygon closes the shape back to the apex.
            g2d.fillPolygon(xPoints, yPoints, 3);

        }

        @Override
        public Rectangle2D getBounds() {
            // The box runs from half a base left of the apex down to the base. Size 40 at (100,
            // 100) gives (80, 100) with width 40 and height 34.
            return new Rectangle2D.Double(x - size / 2, y, size, getHeight());
        }

        @Override
        public Point2D getCenterWorld() {
            // Two thirds of the height below the apex is the triangle's centroid, so the gizmos
            // start inside the shape rather than at its tip. Size 40 at (100, 100) gives (100,
            // 122.67).
            return new Point2D.Double(x, y + getHeight() * (2.0 / 3.0));
        }
    }

    /**
     * A rounded rectangle whose x, y is its top-left corner. The shorter side sets the corner
     * rounding, so the short ends become semicircles.
     */
    private static class Capsule extends GameObject {
        public double width;
        public double height;

        public Capsule(double x, double y, double width, double height) {
            super(x, y);
            this.width = width;
            this.height = height;
            this.name = "Capsule";
        }

        @Override
        public void draw(Graphics2D g2d) {
            g2d.setColor(color);
            // Used as both arc width and arc height. A 25 x 50 capsule gets 25-unit arcs, which
            // makes its top and bottom half circles of diameter 25.
            double diameter = Math.min(width, height);
            // Zero or negative sizes draw nothing, but getBounds still returns that rectangle for
            // clicks and collisions.
            if (width > 0 && height > 0) {
                g2d.fillRoundRect((int) x, (int) y, (int) width, (int) height, (int) diameter, (int) diameter);
            }
        }

        @Override
        public Rectangle2D getBounds() {
            return new Rectangle2D.Double(x, y, width, height);
        }

    }

	private static JFrame frame;
	private static JPanel canvasPanel;
	private static JTree sceneTree;
	private static DefaultTreeModel sceneTreeModel;
	/**
	 * Root of the scene tree. GameObject nodes are inserted directly under it, and the popup menu
	 * and paste code recognise it by reference.
	 */
	private static DefaultMutableTreeNode sceneRoot;
	/**
	 * clearCurrentSceneState replaces this with a new node on every scene clear, so code must
	 * compare against the field at the moment of use and never against a node saved earlier. Image
	 * imports go under it.
	 */
	private static DefaultMutableTreeNode assetsNode;

	/**
	 * Which kind of left-button drag is in progress. GIZMO_X and GIZMO_Y each constrain movement
	 * to one axis.
	 * NONE means no drag is in progress. Deleting the dragged object resets the mode to NONE.
	 */
	private enum DragMode {
		NONE, OBJECT, GIZMO_X, GIZMO_Y
	}

	/**
	 * FileTreeCellRenderer uses this for the platform's display names and icons of project files.
	 */
	private static FileSystemView fileSystemView = FileSystemView.getFileSystemView();

	// Project Folder
	private static final String DEFAULT_PROJECT_FOLDER_NAME = "MyGameProject";
	/**
	 * A relative path, so the project folder is resolved against the process working directory.
	 * main creates it, if it is missing, before any scene is loaded.
	 */
	private static File projectRootDirectory = new File(DEFAULT_PROJECT_FOLDER_NAME); // Root shown in the project files view

	// Scene Files
	private static final String SCENE_FILE_EXTENSION = ".scene";
	/**
	 * loadScene compares a file's bare name with this constant. A file called demo.scene in any
	 * subfolder therefore gets the demo objects, while Demo.scene does not.
	 */
	private static final String DEFAULT_SCENE_NAME = "demo" + SCENE_FILE_EXTENSION; // Default scene to load
	private static JTabbedPane downPanelTabs;
	private static JTree projectFilesTree;
	private static DefaultTreeModel projectFilesTreeModel;
	private static DefaultMutableTreeNode projectFilesRootNode;
	private static JPanel rightPanel;
	/**
	 * At most one code editor window exists. openCodeEditor disposes the old one before making a
	 * new one, and the window's closed handler nulls this field and the text area.
	 */
	private static JFrame codeEditorFrame;
	private static JTextArea codeEditorTextArea;
	/**
	 * Created by createConsoleTab; updateConsoleTextArea skips output while this is still null.
	 */
	private static JTextArea consoleTextArea; // To hold console output

	// Game Data
	static List<GameObject> gameObjects = new ArrayList<>();
	/**
	 * Null when nothing is selected; every handler checks for that before touching the object.
	 * The property panel hides itself in that state.
	 */
	static GameObject selectedObject = null;
	/**
	 * The first Camera2D added becomes active. Play and game view both refuse to start while this
	 * is null, and deleting the active camera falls back to the first remaining camera.
	 */
	private static Camera2D activeGameCamera = null;
	/**
	 * Set by loadScene and Save As. It is null only before the first load or after the open
	 * scene's file is deleted, and loadScene's fallback checks it to decide whether to load a
	 * default scene.
	 */
	private static File currentSceneFile = null; // To track the currently loaded scene

	// Interaction State
	private static GameObject selectedObjectForDragging = null;
	/**
	 * Distance from the object's x, y to the press point, kept so the object does not jump under
	 * the cursor. Pressing at (110, 120) on a Square at (100, 100) stores (10, 20), and a drag to
	 * (200, 200) then puts the Square at (190, 180).
	 */
	private static Point2D dragStartOffsetWorld = null;
	/**
	 * Gizmo drags move by the change since the previous drag event, so this holds the world point
	 * of the last event and is replaced after each one.
	 */
	private static Point2D dragLastWorldPoint = null;
	/**
	 * Set on press, read on drag and release, and reset to NONE on release, on every new press and
	 * when the dragged object is deleted.
	 */
	private static DragMode currentDragMode = DragMode.NONE;

	// Editor Camera State
	private static double zoomFactor = 1.0;
	/**
	 * Pan is kept in world units before zoom; createCameraTransform multiplies it by the zoom, and
	 * Reset Editor View sets pan and zoom back to 0 and 1.
	 */
	private static double panX = 0;
	private static double panY = 0;
	/**
	 * True only between a middle-button press and its release in the scene view; while it is true,
	 * mouseDragged pans instead of moving objects.
	 */
	private static boolean isPanning = false;
	private static Point lastPanPointScreen = null;

	// Minimap with Scene View
	private static final int MINIMAP_WIDTH = 150;
	/**
	 * The minimap image and the fill in renderSceneToMinimap both use these two constants, so the
	 * image always matches the area that is cleared and drawn.
	 */
	private static final int MINIMAP_HEIGHT = 100;
	/**
	 * One image is reused and redrawn in place on every game tick. After each redraw the label
	 * gets a fresh ImageIcon that wraps it.
	 */
	private static BufferedImage miniMapImage =
			new BufferedImage(MINIMAP_WIDTH, MINIMAP_HEIGHT, BufferedImage.TYPE_INT_RGB);
	private static JLabel miniMapLabel;

	// Game Loop
	private static Timer gameLoopTimer;
	/**
	 * About 62 ticks a second. gameLoopTick passes a fixed 0.016 s step rather than measured time,
	 * so the simulation runs slower whenever ticks arrive late.
	 */
	private static final int GAME_TICK_MS = 16;
	/**
	 * In the shown code this is true only while isGameViewActive is also true. pressPlay sets
	 * both, and every path that leaves the game view goes through pressStop while a game runs.
	 */
	private static boolean gameRunning = false; // Controls if physics/updates run

	// Game View Management
	static boolean isGameViewActive = false;
	/**
	 * sceneButton and gameButton share a ButtonGroup, so only one of them shows as selected. The
	 * view switch methods set both explicitly to keep them in step with isGameViewActive.
	 */
	private static JToggleButton sceneButton;

	private static JToggleButton gameButton;
	private static JButton playButton;
	private static JButton stopButton;

	// Appearance
	static Color backgroundColor = Color.DARK_GRAY;
	/**
	 * The grid and collider colours are fixed; the View menu can change only the background.
	 */
	private static Color gridColor = Color.GRAY;
	/**
	 * Alpha 150 of 255 lets the object under a collider outline show through.
	 */
	private static Color colliderColor = new Color(0, 255, 0, 150);
	/**
	 * Play and game view turn this off, stop and scene view turn it on again, and the View menu
	 * can also toggle it.
	 */
	static boolean showGrid = true;
	/**
	 * Grid spacing in world units, so on screen the cells grow and shrink with the editor zoom.
	 */
	private static final int GRID_SPACING = 50;

	/**
	 * Sets the look and feel and the project folder on the main thread, then builds and shows the
	 * whole window on the event-dispatch thread, and ends by loading the default scene in edit
	 * mode.
	 */
	public static void main(String[] args) {
		try {
			// Must run before any Swing component is created, because components made earlier keep
			// the previous look and feel.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			System.err.println("Couldn't set system look and feel.");
		}

		// Ensure the main project folder exists
		if (!projectRootDirectory.exists()) {
			// mkdirs also creates any missing parent folders. A failure is only reported, and
			// later file operations then fail on their own.
			if (projectRootDirectory.mkdirs()) {
				System.out.println(
						"Created project directory: " + projectRootDirectory.getAbsolutePath());
			} else {
				System.err.println("Failed to create project directory: "
						+ projectRootDirectory.getAbsolutePath());
			}
		}

		// The window, menus and scene are all built inside one queued task, so the static
		// component fields are assigned in this order before any listener can fire.
		SwingUtilities.invokeLater(() -> {
			frame = new JFrame("Unison Game Engine");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setLayout(new BorderLayout());

			JMenuBar menuBar = createMenuBar();
			frame.setJMenuBar(menuBar);

			JPanel leftPanel = createLeftPanel();
			leftPanel.setPreferredSize(new Dimension(200, 600));

			// Must be assigned before setupCanvasMouseListeners and the content setup methods run,
			// since they all read canvasPanel.
			canvasPanel = new CanvasPanel();

			canvasPanel.setPreferredSize(new Dimension(800, 600));
			canvasPanel.setBackground(backgroundColor);
			// Focusable, so a mouse press can move keyboard focus to the canvas and away from the
			// tree or the inspector fields.
			canvasPanel.setFocusable(true);

			setupCanvasMouseListeners();

			// Builds the inspector sections hidden; updateRightPanel finds them later by component
			// name.
			rightPanel = createRightPanel();
			rightPanel.setPreferredSize(new Dimension(240, 600));

			// Stays hidden until updateRightPanel finds an editable selection.
			rightPanel.setVisible(false);

			JPanel downPanel = createDownPanel();
			downPanel.setPreferredSize(new Dimension(800, 180));

			// The right panel is shown and hidden inside a holder of its width, so the canvas
			// keeps its width while the panel is hidden.
			JPanel rightHolder = new JPanel(new BorderLayout());
			rightHolder.setPreferredSize(rightPanel.getPreferredSize());
			rightHolder.add(rightPanel, BorderLayout.CENTER);
			JSplitPane rightSplit =
					new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, canvasPanel, rightHolder);
			// Resize weight 1.0 hands all extra width to the canvas when the window grows, so the
			// inspector column keeps its size.
			rightSplit.setResizeWeight(1.0);
			JSplitPane leftRightSplit =
					new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightSplit);
			// Weight 0.0 gives the left tree column none of the extra width.
			leftRightSplit.setResizeWeight(0.0);
			JSplitPane mainSplit =
					new JSplitPane(JSplitPane.VERTICAL_SPLIT, leftRightSplit, downPanel);
			// Weight 1.0 gives the extra height to the editor area, and the bottom tabs keep their
			// height.
			mainSplit.setResizeWeight(1.0);
			frame.add(mainSplit, BorderLayout.CENTER);

			// Created here, but only pressPlay starts it and pressStop stops it. Swing timers fire
			// on the event-dispatch thread, so a tick never overlaps an editor handler.
			gameLoopTimer = new Timer(GAME_TICK_MS, e -> gameLoopTick());

			// Runs after createDownPanel has made the console text area. Messages printed earlier
			// in main go to the original streams.
			redirectSystemStreams();

			// pack sets the real component sizes, and the divider positions below depend on them;
			// before it, the split panes have no size.
			frame.pack();
			leftRightSplit.setDividerLocation(leftPanel.getPreferredSize().width);
			// Places the divider so the right holder gets exactly its preferred width. A split
			// 1045 pixels wide with no right inset and a 5-pixel divider puts it at 1045 - 5 - 240
			// = 800.
			rightSplit.setDividerLocation(rightSplit.getSize().width - rightSplit.getInsets().right
					- rightSplit.getDividerSize() - rightPanel.getPreferredSize().width);
			// The same calculation vertically, which leaves the bottom panel its 180-pixel
			// preferred height.
			mainSplit.setDividerLocation(mainSplit.getSize().height - mainSplit.getInsets().bottom
					- mainSplit.getDividerSize() - downPanel.getPreferredSize().height);

			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
			// Queued so it runs after the frame is shown, because requestFocusInWindow can only
			// succeed on a showing component.
			SwingUtilities.invokeLater(() -> canvasPanel.requestFocusInWindow());

			// Load the default scene on startup
			File initialScene = new File(projectRootDirectory, DEFAULT_SCENE_NAME);
			// On first run the default scene file is created empty; its objects come from
			// setupDemoSceneContent, not from the file.
			if (!initialScene.exists()) {
				createSceneFile(initialScene); // Create if it doesn't exist
			}
			// Fills the project tree before loading, so a demo.scene created just above is listed.
			populateFileSystemTree(projectFilesRootNode, projectRootDirectory);
			loadScene(initialScene); // loadScene will call clearCurrentSceneState and then
										// setupDemoSceneContent

			// Ensure edit mode at start
			sceneButton.setSelected(true);
			isGameViewActive = false;
			playButton.setEnabled(true);
			stopButton.setEnabled(false);
		});
	}

	/**
	 * Resets the scene to the Scene root with a fresh Assets node, with no objects, no selection,
	 * no active camera and an empty clipboard.
	 */
	private static void clearCurrentSceneState() {
		// Stops a running game first, so pressStop restores the old bodies and removes the key
		// bindings while those objects still exist.
		if (gameRunning) {
			pressStop(); // Stop game if running
		}
		// The list and the tree are cleared together so they stay one to one.
		gameObjects.clear();
		// removeAllChildren changes the nodes without notifying the model, so the tree only
		// redraws because of the reload below.
		sceneRoot.removeAllChildren();
		// A new node rather than the old one, so popups and paste code that compare with
		// assetsNode never match a node from the previous scene.
		assetsNode = new DefaultMutableTreeNode("Assets"); // Recreate assets node
		assetsNode.setAllowsChildren(true);
		sceneRoot.add(assetsNode);
		sceneTreeModel.reload(sceneRoot);
		// Row 0 is the root, so this expands Scene to show Assets and the objects added next.
		sceneTree.expandRow(0);

		// Clears selectedObject, which may still point at one of the objects just removed, and
		// hides the inspector.
		selectGameObject(null); // Deselect
		// Must be reset here because addGameObjectInternal makes a camera active only while this
		// is null.
		activeGameCamera = null;
		clipboardObject = null; // Clear clipboard
		clipboardObjectId = null;
		isCutOperation = false;
		System.out.println("Cleared current scene state.");
		canvasPanel.repaint();
		updateRightPanel();
	}

	/**
	 * Adds a camera, a CharacterBody2D, a floor and a platform. The floor and the platform get box
	 * colliders so the body has something to land on.
	 */
	private static void setupDemoSceneContent() {
		// Adds the demo objects; assumes clearCurrentSceneState() has already been called.
		System.out.println("Setting up demo scene content...");

		// Centres an 800 x 600 camera on the canvas centre in world units. loadScene resets the
		// view first, so on an 800 x 600 canvas the camera lands at (0, 0) and the game view shows
		// the same area as the editor.
		addGameObjectInternal(
				new Camera2D(canvasPanel.getWidth() / 2.0 - 400, canvasPanel.getHeight() / 2.0 - 300, 800, 600),
				sceneRoot);

		// The body starts with its bottom at y = 160 and the floor's top is at y = 300, so on play
		// it falls about 140 units before landing.
		addGameObjectInternal(new CharacterBody2D(100, 100, 40, 60), sceneRoot);
		GameObject floor = new Square(50, 300, 400, 30);
		floor.setHasBoxCollider(true);
		floor.setColor(Color.GRAY.darker());
		addGameObjectInternal(floor, sceneRoot);

		// The platform spans x 300 to 400 with its top at y = 200, above the right part of the
		// floor.
		GameObject platform = new Square(300, 200, 100, 20);
		platform.setHasBoxCollider(true);
		platform.setColor(Color.ORANGE);
		addGameObjectInternal(platform, sceneRoot);

		// Picks the first Camera2D in list order, which is the camera added above, and refreshes
		// its tree row.
		findAndSetFirstActiveCamera();

		canvasPanel.repaint();
		System.out.println("Demo scene content setup complete.");
	}

	private static void setupEmptySceneContent() {
		// Sets up a scene that holds only a default camera
		System.out.println("Setting up empty scene content...");
		// Same camera placement as the demo scene, so every loaded scene has a camera and play can
		// start.
		addGameObjectInternal(
				new Camera2D(canvasPanel.getWidth() / 2.0 - 400, canvasPanel.getHeight() / 2.0 - 300, 800, 600),
				sceneRoot);
		findAndSetFirstActiveCamera();
		canvasPanel.repaint();
		System.out.println("Empty scene content setup complete.");
	}

	/**
	 * Only invalid requests are checked here; a valid request always rebuilds the scene from
	 * scratch and picks its content by file name.
	 */
	private static void loadScene(File sceneFile) {
		// Null, missing and non-.scene files are rejected. The extension check ignores case, so
		// level.SCENE is accepted.
		if (sceneFile == null || !sceneFile.exists() || !sceneFile.getName().toLowerCase().endsWith(SCENE_FILE_EXTENSION)) {
			System.err.println("Load Scene Error: Invalid or non-existent scene file provided.");
			// Fall back to the default demo scene or an empty one if no scene is loaded yet
			if (currentSceneFile == null) {
				// The fallback runs only when no scene is loaded yet. If a scene is open, an
				// invalid request leaves it as it is.
				File demoScene = new File(projectRootDirectory, DEFAULT_SCENE_NAME);
				if (demoScene.exists()) {
					// The recursion ends because this file exists and has the right extension, so
					// it passes the check above.
					loadScene(demoScene); // Try to load the default demo scene
				} else {
					System.err.println("Default demo scene not found either.");
					// As a fallback, create and load an empty one
					File emergencyScene = new File(projectRootDirectory, "emergency_empty" + SCENE_FILE_EXTENSION);
					// This returns false if the file already exists, which is loaded all the same;
					// a file that could not be made is not loaded, so the editor stays without a scene.
					createSceneFile(emergencyScene);
					if (emergencyScene.exists()) loadScene(emergencyScene);
				}
			}
			return;
		}

		System.out.println("Loading scene: " + sceneFile.getAbsolutePath());

		// Always start fresh with a completely cleared state
		clearCurrentSceneState();

		// Assigned after the clear, so the title and the name check below use the new file.
		currentSceneFile = sceneFile;
		frame.setTitle("Unison Game Engine - " + currentSceneFile.getName());

		// Reset editor viewport for consistency when loading different scenes
		resetView();

		// Depending on the scene name, populate with specific demo content or an empty state
		if (currentSceneFile.getName().equals(DEFAULT_SCENE_NAME)) {
			// The clear and the view reset have run before this, so the demo camera is placed
			// using the default pan and zoom.
			setupDemoSceneContent(); // Populate with the special demo objects
		} else {
			// Any other scene file starts empty (only with a default camera); its content is not read
			setupEmptySceneContent();
			System.out.println("Simulated load of '" + currentSceneFile.getName()
					+ "' (loaded default empty setup).");
		}

		if (isGameViewActive) { // If game view was active from a previous scene, switch to scene
								// view
			switchToSceneView();
		}

		sceneButton.setSelected(true); // Default to scene view
		gameButton.setSelected(false);
		playButton.setEnabled(true);
		stopButton.setEnabled(false); // Ensure stop is disabled

		System.out.println("Scene '" + currentSceneFile.getName() + "' loaded.");
	}

	/**
	 * With no file yet, control goes to saveSceneAs. That method sets currentSceneFile before
	 * calling back here, so the two never loop.
	 */
	private static void saveScene() {
		if (currentSceneFile == null) {
			saveSceneAs(); // If no current file, prompt for "Save As..."
			return;
		}
		// Saving is only simulated; no scene content is written
		System.out.println("Saving scene to: " + currentSceneFile.getAbsolutePath());
		System.out.println("Simulated save complete for: " + currentSceneFile.getName());
	}

	/**
	 * Picks a target file, normalises its extension, confirms any overwrite, then makes it the
	 * current scene file and refreshes the project tree.
	 */
	private static void saveSceneAs() {
		// Starts in the project folder and suggests NewScene.scene there.
		JFileChooser fileChooser = new JFileChooser(projectRootDirectory); // Default to project dir
		fileChooser.setDialogTitle("Save Scene As");
		fileChooser
				.setFileFilter(new FileNameExtensionFilter("Unison Scene File (*.scene)", "scene"));
		// Suggest a default name
		fileChooser.setSelectedFile(new File(projectRootDirectory, "NewScene" + SCENE_FILE_EXTENSION));

		int userSelection = fileChooser.showSaveDialog(frame);
		if (userSelection == JFileChooser.APPROVE_OPTION) {
			File fileToSave = fileChooser.getSelectedFile();
			// Ensure .scene extension
			if (!fileToSave.getName().toLowerCase().endsWith(SCENE_FILE_EXTENSION)) {
				// A missing extension is appended, so level becomes level.scene. Level.SCENE is
				// kept as typed because the check ignores case.
				fileToSave = new File(fileToSave.getParentFile(),
						fileToSave.getName() + SCENE_FILE_EXTENSION);
			}
			// Ask for overwrite confirmation if file exists
			if (fileToSave.exists()) {
				int overwrite = JOptionPane.showConfirmDialog(frame,
						"File '" + fileToSave.getName()
								+ "' already exists.\nDo you want to replace it?",
						"Confirm Save As", JOptionPane.YES_NO_OPTION);
				if (overwrite != JOptionPane.YES_OPTION) {
					return; // User chose not to overwrite
				}
			}

			// The choice becomes the current scene and the window title before saveScene runs, so
			// saveScene takes its normal path rather than opening another dialog.
			currentSceneFile = fileToSave;
			frame.setTitle("Unison Game Engine - " + currentSceneFile.getName());
			saveScene(); // Now save the scene content to the new file
			refreshProjectFilesTree(); // Refresh to show the new file
		}
	}

	/**
	 * Returns true only when it made a new, empty file. An existing file gives false without a
	 * dialog, and an I/O failure gives false with an error dialog.
	 */
	private static boolean createSceneFile(File file) {
		try {
			// Parent folders are made first because createNewFile fails when its folder is
			// missing. The mkdirs result is not checked, so a failure there surfaces as the
			// IOException below.
			File parentDir = file.getParentFile();
			if (parentDir != null && !parentDir.exists()) {
				parentDir.mkdirs();
			}
			if (file.createNewFile()) {
				System.out.println("Created scene file: " + file.getAbsolutePath());
				return true;
			} else {
				System.err.println(
						"Failed to create scene file (already exists or error): " + file.getAbsolutePath());
				return false;
			}
		} catch (IOException e) {
			System.err.println("Error creating scene file '" + file.getName() + "': " + e.getMessage());
			JOptionPane.showMessageDialog(frame, "Error creating scene file: " + e.getMessage(),
					"File Creation Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/**
	 * Outlines the object's world bounds in semi-transparent green; the Graphics must already
	 * carry the camera transform.
	 */
	static void drawColliderOutline(Graphics2D g2d, GameObject obj) {
		g2d.setColor(colliderColor);
		// Uses the game camera's zoom in game view and the editor zoom otherwise, the same choice
		// createCameraTransform makes.
		double currentZoom =
				isGameViewActive && activeGameCamera != null ? activeGameCamera.getZoom() : zoomFactor;
		// Keep the outline visible regardless of zoom
		float colliderStrokeWidth = Math.max(0.8f, 1.5f / (float) currentZoom);
		// The width is in world units, so on screen it is the width times the zoom. At zoom 0.5 it
		// is 3.0 units, which shows as 1.5 pixels; at zoom 4 it is raised to 0.8 units, which
		// shows as 3.2 pixels.
		g2d.setStroke(new BasicStroke(colliderStrokeWidth));
		g2d.draw(obj.getBounds());
		g2d.setStroke(new BasicStroke(1f)); // Reset
	}

	/**
	 * Draws a yellow box a few units outside the object's bounds, in the editor only.
	 */
	static void drawSelectionIndicator(Graphics2D g2d, GameObject obj) {
		if (isGameViewActive) return;
		g2d.setColor(Color.YELLOW);
		// Uses the editor zoom only, since nothing is selected in game view. Zoom 0.5 gives 4
		// units, and zoom 4 gives the minimum of 1 unit.
		float strokeWidth = Math.max(1.0f, 2.0f / (float) zoomFactor);
		g2d.setStroke(new BasicStroke(strokeWidth));
		Rectangle2D bounds = obj.getBounds();
		// Padding in world units, truncated: zoom 1 gives 3, and zoom 4 gives 0, which is raised
		// to 1, so the box never sits on the bounds.
		int padding =
				Math.max(1, (int) (3.0 / zoomFactor)); // Adjust padding based on zoom for visibility
		// The bounds are truncated to ints before padding, so fractional positions can shift the
		// box by up to one unit.
		g2d.drawRect((int) bounds.getX() - padding, (int) bounds.getY() - padding,
				(int) bounds.getWidth() + 2 * padding, (int) bounds.getHeight() + 2 * padding);
		g2d.setStroke(new BasicStroke(1f)); // Reset
	}

	/**
	 * Builds the world-to-screen transform. In game view it centres the active camera; otherwise
	 * it applies the editor pan and zoom around the canvas centre.
	 */
	static AffineTransform createCameraTransform() {
		AffineTransform tx = new AffineTransform();
		// Canvas centre in screen pixels; both branches zoom around this point.
		double viewCenterX = canvasPanel.getWidth() / 2.0;
		double viewCenterY = canvasPanel.getHeight() / 2.0;

		// Game branch: screen = centre + zoom * (world - camera centre). A camera at (0, 0) sized
		// 800 x 600 therefore puts world (400, 300) at the canvas centre.
		if (isGameViewActive && activeGameCamera != null) {
			// Game View Camera
			Point2D gameCamCenter = activeGameCamera.getCenterWorld();
			double gameZoom = activeGameCamera.getZoom();
			tx.translate(viewCenterX, viewCenterY); // 1. Move origin to screen center
			tx.scale(gameZoom, gameZoom); // 2. Apply game camera zoom
			tx.translate(-gameCamCenter.getX(), -gameCamCenter.getY()); // 3. Move world by negative
																			// camera position
		} else {
			// Scene Editor Camera
			tx.translate(viewCenterX, viewCenterY); // 1. Move origin to screen center
			tx.scale(zoomFactor, zoomFactor); // 2. Apply editor camera zoom
			tx.translate(-viewCenterX, -viewCenterY); // 3. Move back
			tx.translate(panX * zoomFactor, panY * zoomFactor); // 4. Apply editor pan (scaled by
																			// zoom)
		}
		return tx;
	}

	/**
	 * Inverts the current camera transform so mouse points can be compared with object bounds; in
	 * game view it inverts the game camera's transform.
	 */
	private static Point2D screenToWorld(Point screenPoint) {
		AffineTransform currentCameraTx = createCameraTransform();
		try {
			AffineTransform inverseTx = currentCameraTx.createInverse();
			Point2D worldPoint = new Point2D.Double();
			inverseTx.transform(screenPoint, worldPoint);
			return worldPoint;
		} catch (NoninvertibleTransformException e) {
			System.err.println("Error inverting transform: " + e.getMessage());
			// Zoom is kept above zero by the wheel handler's clamp and by Camera2D.setZoom, so the
			// transform can be inverted. This branch treats screen pixels as world units.
			return new Point2D.Double(screenPoint.x, screenPoint.y);
		}
	}

	private static Point worldToScreen(Point2D worldPoint) {
		AffineTransform currentCameraTx = createCameraTransform();
		Point2D screenPoint = new Point2D.Double();
		currentCameraTx.transform(worldPoint, screenPoint);
		return new Point((int) screenPoint.getX(), (int) screenPoint.getY());
	}

	/**
	 * Draws grid lines in world units over the area the editor view shows, plus one spare cell on
	 * each side; nothing is drawn in game view.
	 */
	static void drawInfiniteGrid(Graphics2D g2d) {
		if (isGameViewActive) {
			return;
		}
		g2d.setColor(gridColor);
		// Adjust stroke width based on zoom factor of the editor
		float strokeWidth = Math.max(0.5f, 1.0f / (float) zoomFactor);
		g2d.setStroke(new BasicStroke(strokeWidth));

		// Create a transform representing the editor's current view
		AffineTransform editorTx = new AffineTransform();
		// Rebuilds the editor transform here instead of calling createCameraTransform, so the grid
		// always uses the editor pan and zoom.
		double viewCenterX = canvasPanel.getWidth() / 2.0;
		double viewCenterY = canvasPanel.getHeight() / 2.0;
		editorTx.translate(viewCenterX, viewCenterY);
		editorTx.scale(zoomFactor, zoomFactor);
		editorTx.translate(-viewCenterX, -viewCenterY);
		editorTx.translate(panX * zoomFactor, panY * zoomFactor);
		AffineTransform inverseEditorTx;
		try {
			inverseEditorTx = editorTx.createInverse();
		} catch (NoninvertibleTransformException e) {
			// Cannot draw grid if editor transform is not invertible
			g2d.setStroke(new BasicStroke(1f));
			System.err.println("Could not create inverse editor transform for grid.");
			return;
		}

		// Get the rectangle of the visible canvas panel in screen coordinates
		Rectangle screenBounds = canvasPanel.getBounds();

		// Convert the top-left and bottom-right of the screen to world coordinates
		Point2D topLeftWorld = new Point2D.Double();
		// The screen corners mapped back to world units give the visible world rectangle that the
		// loops below cover.
		inverseEditorTx.transform(new Point(screenBounds.x, screenBounds.y), topLeftWorld);

		Point2D bottomRightWorld = new Point2D.Double();
		inverseEditorTx.transform(
				new Point(screenBounds.x + screenBounds.width, screenBounds.y + screenBounds.height),
				bottomRightWorld);

		// Use the actual min/max of the transformed corners
		double minX = topLeftWorld.getX();
		double maxX = bottomRightWorld.getX();
		double minY = topLeftWorld.getY();
		double maxY = bottomRightWorld.getY();

		if (minX > maxX) {
			double temp = minX;
			minX = maxX;
			maxX = temp;
		}
		if (minY > maxY) {
			double temp = minY;
			minY = maxY;
			maxY = temp;
		}

		// Align start/end points to the grid spacing, with one extra cell of padding on each side
		double startX = Math.floor(minX / GRID_SPACING) * GRID_SPACING - GRID_SPACING;
		// With spacing 50, minX = -12 rounds down to -50 and is padded to -100, and maxX = 812
		// rounds up to 850 and is padded to 900, giving 21 vertical lines.
		double endX = Math.ceil(maxX / GRID_SPACING) * GRID_SPACING + GRID_SPACING;
		double startY = Math.floor(minY / GRID_SPACING) * GRID_SPACING - GRID_SPACING;
		double endY = Math.ceil(maxY / GRID_SPACING) * GRID_SPACING + GRID_SPACING;

		// Draw vertical lines
		for (double x = startX; x <= endX; x += GRID_SPACING) {
			// Each vertical line spans the full padded height. The int casts are exact here
			// because every line lies on a multiple of 50.
			g2d.drawLine((int) x, (int) startY, (int) x, (int) endY);
		}

		// Draw horizontal lines
		for (double y = startY; y <= endY; y += GRID_SPACING) {
			g2d.drawLine((int) startX, (int) y, (int) endX, (int) y);
		}
		g2d.setStroke(new BasicStroke(1f)); // Reset stroke
	}

	/**
	 * Draws a red X arrow and a green Y arrow from the object's centre, reaching as far as the
	 * click areas in getGizmoDragMode.
	 */
	static void drawMovementGizmos(Graphics2D g2d, GameObject obj) {
		if (isGameViewActive)
			return;
		// UI elements get no arrows, and getGizmoDragMode also refuses them, so they can only be
		// dragged by their body.
		if (obj instanceof UIButton || obj instanceof UILabel)
			return;

		final double GIZMO_SCREEN_LENGTH = 30; // Desired length in screen pixels
		// The world length is chosen so the arrow is always 30 screen pixels long: 15 units at
		// zoom 2 and 60 units at zoom 0.5.
		final double GIZMO_WORLD_LENGTH = GIZMO_SCREEN_LENGTH / zoomFactor; // Adjusted for zoom
		// At least 3 world units: zoom 1 gives 8, and zoom 4 gives 3, which shows as 12 pixels.
		final double HEAD_WORLD_SIZE =
				Math.max(3, 8 / zoomFactor); // Arrowhead size, also adjusted

		// Circle and Triangle override getCenterWorld, so the arrows start at the circle's centre
		// or the triangle's centroid.
		Point2D center = obj.getCenterWorld();
		int cx = (int) center.getX();
		int cy = (int) center.getY();

		float gizmoStrokeWidth = Math.max(1.0f, 2.0f / (float) zoomFactor);
		g2d.setStroke(new BasicStroke(gizmoStrokeWidth));
		g2d.setColor(Color.RED);
		drawArrow(g2d, cx, cy, (int) (cx + GIZMO_WORLD_LENGTH), cy, (int) HEAD_WORLD_SIZE);
		g2d.setColor(Color.GREEN);
		// World Y grows downward, so the green arrow points down the screen.
		drawArrow(g2d, cx, cy, cx, (int) (cy + GIZMO_WORLD_LENGTH), (int) HEAD_WORLD_SIZE);
		g2d.setStroke(new BasicStroke(1f)); // Reset stroke
	}

    /**
     * Tests the point against two thin rectangles along the arrows. The X rectangle is tried
     * first, so the small square near the centre where both overlap picks GIZMO_X.
     */
    private static DragMode getGizmoDragMode(Point2D worldPoint, GameObject targetObject) {
        if (isGameViewActive || targetObject == null || targetObject instanceof UIButton || targetObject instanceof UILabel) {
            return DragMode.NONE;
        }

        final double GIZMO_SCREEN_LENGTH = 30.0;
        final double GIZMO_WORLD_LENGTH = GIZMO_SCREEN_LENGTH / zoomFactor;
        // A tolerance band 8 screen pixels wide, converted to world units the same way as the
        // length.
        final double CLICK_TOLERANCE_SCREEN = 8.0;
        final double CLICK_TOLERANCE_WORLD = CLICK_TOLERANCE_SCREEN / zoomFactor;

        Point2D center = targetObject.getCenterWorld();
        double cx = center.getX();
        double cy = center.getY();

        // Check X axis arrow bounds (horizontal)
        Rectangle2D xGizmoBounds = new Rectangle2D.Double(cx, cy - CLICK_TOLERANCE_WORLD / 2, GIZMO_WORLD_LENGTH, CLICK_TOLERANCE_WORLD);
        // At zoom 1 with a centre of (100, 100), this box covers x from 100 to 130 and y from 96
        // to 104. Rectangle2D.contains excludes the right and bottom edges.
        if (xGizmoBounds.contains(worldPoint)) {
            return DragMode.GIZMO_X;
        }

        // Check Y axis arrow bounds (vertical)
        Rectangle2D yGizmoBounds = new Rectangle2D.Double(cx - CLICK_TOLERANCE_WORLD / 2, cy, CLICK_TOLERANCE_WORLD, GIZMO_WORLD_LENGTH);
        // The same band turned vertical: at zoom 1 it covers x from 96 to 104 and y from 100 to
        // 130.
        if (yGizmoBounds.contains(worldPoint)) {
            return DragMode.GIZMO_Y;
        }

        return DragMode.NONE; // Not on either axis
    }

    // Helper for drawing arrows
    private static void drawArrow(Graphics2D g2d, int x1, int y1, int x2, int y2, int headSize) {
        // Direction of the shaft; the head's sides are measured back from it.
        double angle = Math.atan2(y2 - y1, x2 - x1);
        g2d.drawLine(x1, y1, x2, y2); // Draw line

        // Draw arrow head
        int x3 = (int) (x2 - headSize * Math.cos(angle - Math.PI / 6));
        // For a rightward arrow ending at (130, 100) with head size 8, 8 times cos 30 degrees is
        // about 6.93, which gives head corners (123, 104) and (123, 96) after truncation.
        int y3 = (int) (y2 - headSize * Math.sin(angle - Math.PI / 6));
        int x4 = (int) (x2 - headSize * Math.cos(angle + Math.PI / 6));
        int y4 = (int) (y2 - headSize * Math.sin(angle + Math.PI / 6));

        // Use polygon for the head
        g2d.fillPolygon(
            new int[]{x2, x3, x4},
            new int[]{y2, y3, y4},
            3
        );
    }

    /**
     * Adds press, release, drag and wheel handlers to the canvas. The press picks the drag mode,
     * each drag applies it and the release ends it.
     */
    private static void setupCanvasMouseListeners() {
        canvasPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                canvasPanel.requestFocusInWindow();
                Point screenPoint = e.getPoint();
                // In game view the world point comes through the game camera, so button hits match
                // where the buttons are drawn there.
                Point2D worldPoint = screenToWorld(screenPoint);
                // Cleared on every press, so a new press never continues an earlier drag.
                currentDragMode = DragMode.NONE;

                // The middle button pans the editor view only; in game view it does nothing.
                if (SwingUtilities.isMiddleMouseButton(e)) {
                    if (!isGameViewActive) {
                        isPanning = true;
                        lastPanPointScreen = screenPoint;
                        canvasPanel.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                    }
                } else if (SwingUtilities.isLeftMouseButton(e)) {
                    // In game view, clicks are handled only while the game runs, and only UIButton
                    // objects react to them.
                    if (isGameViewActive) {
                        if (!gameRunning) return;
                        boolean uiClicked = false;
                        // Scans a copy from the end, so the most recently added button under the
                        // point wins, and a click that changes the scene cannot disturb the scan.
                        List<GameObject> clickableObjects = new ArrayList<>(gameObjects);
                        for (int i = clickableObjects.size() - 1; i >= 0; i--) {
                            GameObject obj = clickableObjects.get(i);
                            if (obj instanceof UIButton button && button.getBounds().contains(worldPoint)) {
                                System.out.println("Clicked Button: " + button.getName());
                                button.click();
                                uiClicked = true;
                                break;
                            }
                        }
                        if (uiClicked) return;
        
                    } else if (!isGameViewActive) { // Scene Editor Mode
                        // Gizmos are tested only on the current selection, and before any object
                        // hit, so an arrow lying over another object still drags the selected one.
                        DragMode gizmoMode = getGizmoDragMode(worldPoint, selectedObject);
                        if (gizmoMode != DragMode.NONE) {
                            currentDragMode = gizmoMode;
                            selectedObjectForDragging = selectedObject; // Keep track of which object is being edited
                            dragLastWorldPoint = worldPoint; // Store starting point for gizmo delta
                            System.out.println("Starting Gizmo Drag: " + currentDragMode);
                            canvasPanel.repaint();
                            return; // Gizmo drag started, don't check object selection
                        }
        
                        // Cleared before hit testing, so a press on empty space leaves nothing to
                        // drag.
                        selectedObjectForDragging = null; // Reset
                        GameObject clickedObject = null;
        
                        // Check for GameObject click (for selection or starting object drag)
                        List<GameObject> selectableObjects = new ArrayList<>(gameObjects);
                        // Scanned from the end of the list, so the most recently added object
                        // under the point is picked.
                        for (int i = selectableObjects.size() - 1; i >= 0; i--) {
                            GameObject obj = selectableObjects.get(i);
                            if (obj.getBounds().contains(worldPoint)) { // Check bounds in editor world space
                                clickedObject = obj;
                                break;
                            }
                        }
        
                        if (clickedObject != null) {
                            // equals compares ids, so a press on the already selected object keeps
                            // the selection and only starts a drag.
                            if (!clickedObject.equals(selectedObject)) {
                                selectGameObject(clickedObject);
                            }
                            // Start dragging the object itself
                            currentDragMode = DragMode.OBJECT;
                            selectedObjectForDragging = selectedObject; // Confirm object for dragging
                            // Reads selectedObject, which selectGameObject has just set to the
                            // clicked object when it changed.
                            dragStartOffsetWorld = new Point2D.Double(worldPoint.getX() - selectedObject.getX(), worldPoint.getY() - selectedObject.getY());
                            System.out.println("Selected/Starting Drag: " + selectedObject + " at editor world " + worldPoint);
        
                        } else {
                            // Clicked on empty space: Deselect
                            if (selectedObject != null) {
                                selectGameObject(null);
                                System.out.println("Selection cleared");
                            }
                        }
                        canvasPanel.repaint(); // Repaint for selection change and potential gizmo draw
                    }
                }
            }
        
            @Override
            public void mouseReleased(MouseEvent e) {
                // Checks for the middle button, so releasing another button does not stop a pan in
                // progress.
                if (isPanning && SwingUtilities.isMiddleMouseButton(e) && !isGameViewActive) {
                    isPanning = false;
                    lastPanPointScreen = null;
                    canvasPanel.setCursor(Cursor.getDefaultCursor());
                }
        
                // Only a left-button release ends a drag, matching the left press that started it.
                if (!isGameViewActive && currentDragMode != DragMode.NONE && SwingUtilities.isLeftMouseButton(e)) {
                    if (currentDragMode == DragMode.OBJECT && selectedObjectForDragging != null) {
                        System.out.println("Dragged " + selectedObjectForDragging.getName() + " to world (" + String.format("%.1f", selectedObjectForDragging.getX()) + ", " + String.format("%.1f", selectedObjectForDragging.getY()) + ")");
                    } else if (currentDragMode == DragMode.GIZMO_X || currentDragMode == DragMode.GIZMO_Y) {
                         System.out.println("Finished Gizmo Drag: " + currentDragMode);
                         // Position label is already updated live during drag
                    }
                    // Reset drag state
                    currentDragMode = DragMode.NONE;
                    selectedObjectForDragging = null;
                    dragStartOffsetWorld = null;
                    dragLastWorldPoint = null;
                    canvasPanel.repaint();
                    updateRightPanel(); // Ensure properties reflect final state
                }
            }
        });
        

        // Pans with the middle button or moves the dragged object with the left; drags in game
        // view are ignored.
        canvasPanel.addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                if (isGameViewActive) return;
                Point screenPoint = e.getPoint();
        
                // Pan uses screen deltas from the previous event, then stores the new point, so
                // successive moves add up without drift.
                if (isPanning) { // Editor Pan mode (middle mouse)
                    if (lastPanPointScreen != null) {
                        double dxScreen = screenPoint.getX() - lastPanPointScreen.getX();
                        double dyScreen = screenPoint.getY() - lastPanPointScreen.getY();
                        // The pan shows at zoom squared (createCameraTransform), so screen deltas
                        // are divided by zoom squared and the scene moves with the mouse. At zoom
                        // 2.0, a 10-pixel mouse move pans 2.5 units.
                        panX += dxScreen / (zoomFactor * zoomFactor); // Adjust pan based on zoom
                        panY += dyScreen / (zoomFactor * zoomFactor);
                        canvasPanel.repaint();
                    }
                    lastPanPointScreen = screenPoint;
                    return;
                }
        
                // Scene Editor Drag mode (left mouse) - Handles BOTH Object and Gizmo drags
                boolean leftButtonDown = (e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != 0;
                // Check if we have a mode AND an object to drag
                if (leftButtonDown && selectedObjectForDragging != null && currentDragMode != DragMode.NONE) {
                    // Recomputed on each event through the current editor transform, so the object
                    // still tracks the cursor after a zoom during the drag.
                    Point2D editorWorldPoint = screenToWorld(screenPoint);
        
                    switch (currentDragMode) {
                        // Absolute move: the object's x, y becomes the cursor position minus the
                        // press offset.
                        case OBJECT:
                            if (dragStartOffsetWorld != null) {
                                double newWorldX = editorWorldPoint.getX() - dragStartOffsetWorld.getX();
                                double newWorldY = editorWorldPoint.getY() - dragStartOffsetWorld.getY();
                                selectedObjectForDragging.setX(newWorldX);
                                selectedObjectForDragging.setY(newWorldY);
                                // Position label updates via updateRightPanel called below
                            }
                            break;
        
                        // Relative move on X only. From x = 100, dragging the cursor from x = 120
                        // to x = 135 adds 15 and leaves y unchanged.
                        case GIZMO_X:
                            if (dragLastWorldPoint != null) {
                                double deltaXWorld = editorWorldPoint.getX() - dragLastWorldPoint.getX();
                                selectedObjectForDragging.setX(selectedObjectForDragging.getX() + deltaXWorld);
                            }
                            break;
        
                        // The same relative move on Y only.
                        case GIZMO_Y:
                             if (dragLastWorldPoint != null) {
                                double deltaYWorld = editorWorldPoint.getY() - dragLastWorldPoint.getY();
                                selectedObjectForDragging.setY(selectedObjectForDragging.getY() + deltaYWorld);
                                 // Position label updates via updateRightPanel called below
                             }
                        break;
                        default:
                            break;
                   }
                    // Update the stored last point *after* calculations
                    dragLastWorldPoint = editorWorldPoint;
                    // Update properties panel
                    updateRightPanel(); // Called for both object and gizmo drag
                    canvasPanel.repaint();
                }
            }
        });

        // --- Mouse Wheel (Zoom - only in the scene view) ---
        canvasPanel.addMouseWheelListener(e -> {
            // Zoom in game view belongs to the game camera, so the wheel does nothing there.
            if (isGameViewActive) return;

            // The precise rotation includes fractional steps from touchpads and high-resolution
            // wheels.
            double scroll = e.getPreciseWheelRotation();
            Point mousePosScreen = e.getPoint();
            Point2D worldPosBeforeZoom = screenToWorld(mousePosScreen);

            // Each whole step scales the zoom by 1.1: a rotation of -1 from zoom 1 gives 1.1, and
            // +1 gives about 0.909.
            double newZoomFactor = zoomFactor * Math.pow(1.1, -scroll);
            // Clamped to 0.05..20, which also keeps the editor transform invertible.
            zoomFactor = Math.max(0.05, Math.min(20.0, newZoomFactor));

            // Recomputing the world point under the cursor after the zoom change and shifting the
            // pan by the difference keeps that point fixed on screen, so zoom centres on the mouse
            // rather than the canvas origin. The pan shows at zoom squared (createCameraTransform),
            // so the difference is divided by the zoom once.
            Point2D worldPosAfterZoom = screenToWorld(mousePosScreen);
            panX += (worldPosAfterZoom.getX() - worldPosBeforeZoom.getX()) / zoomFactor;
            panY += (worldPosAfterZoom.getY() - worldPosBeforeZoom.getY()) / zoomFactor;

            canvasPanel.repaint();
            updateRightPanel();
        });
    }

    // --- Game Loop Logic ---
    private static void gameLoopTick() {
        // A timer event that arrives after stop is dropped here.
        if (!gameRunning) return;
        // A fixed step in seconds that matches the 16 ms timer period.
        double delta = 0.016;

        // Physics runs first, so the minimap and the canvas below show this tick's positions.
        updateGame(delta); // Update game state

        // The minimap is only redrawn while the game runs, and it shows the editor's view area,
        // not the game camera's.
        renderSceneToMinimap(miniMapImage);
        // A new ImageIcon is set on each tick so the label sees a changed icon and repaints the
        // redrawn image.
        if (miniMapLabel != null) miniMapLabel.setIcon(new ImageIcon(miniMapImage));

        canvasPanel.repaint(); // Repaint editor/game canvas
    }

    // --- Start Game Logic ---
    private static void pressPlay() {
        // Ignored while running, so a second press cannot add bindings again or rerun _ready.
        if (gameRunning) return;
        // The game view is drawn through the active camera, so play refuses to start without one.
        if (activeGameCamera == null) {
            JOptionPane.showMessageDialog(frame, "Cannot start game: No active Camera2D found in the scene.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        System.out.println("Starting Game...");
        playButton.setEnabled(false);
        stopButton.setEnabled(true);

        isGameViewActive = true; // Enter game view mode
        sceneButton.setSelected(false);
        gameButton.setSelected(true);
        showGrid = false;
        sceneTree.setEnabled(false);
        rightPanel.setVisible(false);
        // Runs after isGameViewActive is true, so selectGameObject takes its game-view branch: the
        // selection and the tree selection are cleared and the inspector stays hidden.
        selectGameObject(null); // Deselect editor selection

        // Capture initial positions and run _ready()
        List<GameObject> playObjects = new ArrayList<>(gameObjects);
        // Only CharacterBody2D objects move during play, so only their positions are stored for
        // pressStop to restore.
        for (GameObject obj : playObjects) {
            if (obj instanceof CharacterBody2D character) character.storeInitialPosition();
        }
        gameRunning = true; // Set flag AFTER caching positions
        // _ready is called after gameRunning is true, because executeScriptFunction returns at
        // once while the game is stopped.
        List<GameObject> readyObjects = new ArrayList<>(gameObjects);
        for (GameObject obj : readyObjects) {
            if (obj.hasScript()) executeScriptFunction(obj, "_ready");
        }

        // Key bindings exist only while the game runs; pressStop removes them.
        addKeyBindings();
        gameLoopTimer.start();
        System.out.println("Game Started (Using Camera: " + activeGameCamera.getName() + ")");
        canvasPanel.repaint(); // Initial paint for game view
        canvasPanel.requestFocusInWindow(); // Ensure canvas has focus for inputs
    }

    // --- Stop Game Logic ---
    private static void pressStop() {
        // Ignored when not running, so a repeated stop request changes nothing.
        if (!gameRunning) return;
        System.out.println("Stopping Game...");
        stopButton.setEnabled(false);
        playButton.setEnabled(true);

        // The flag is cleared and the timer stopped before the bodies are reset, so no tick can
        // move a body after its reset.
        gameRunning = false;
        gameLoopTimer.stop();
        removeKeyBindings();

        // Reset CharacterBodies
        List<GameObject> stopObjects = new ArrayList<>(gameObjects);
        for (GameObject obj : stopObjects) {
            // Puts each body back where play started and zeroes its velocity, input flags and
            // floor state.
            if (obj instanceof CharacterBody2D character) character.resetToInitialPosition();
        }

        // The game view is left before the selectGameObject call below, so that call takes its
        // editor branch. The selection is already null from play, so it returns without changes.
        isGameViewActive = false;
        sceneButton.setSelected(true);
        gameButton.setSelected(false);
        showGrid = true;
        sceneTree.setEnabled(true);
        selectGameObject(null); // Clear selection as view becomes active again
        canvasPanel.repaint();
        System.out.println("Game Stopped");
    }

    // --- View Switching Logic ---
    private static void switchToSceneView() {
        // Does nothing when already in scene view, so clicking the selected Scene toggle has no
        // effect.
        if (!isGameViewActive) return;
        System.out.println("Switching to Scene View");
        // The flag is cleared first. A running game is then stopped by pressStop, which also
        // restores the grid and the tree.
        isGameViewActive = false;
        sceneButton.setSelected(true);
        gameButton.setSelected(false);

        if (gameRunning) {
            pressStop();
        } else {
            showGrid = true;
            sceneTree.setEnabled(true);
            updateRightPanel(); // Update panel since selection might persist but view changes
            canvasPanel.repaint();
        }
    }

    private static void switchToGameView() {
        // Enters game view without starting the timer, so the scene is shown through the camera
        // but nothing moves.
        if (isGameViewActive) return;
        if (activeGameCamera == null) {
            JOptionPane.showMessageDialog(frame, "Cannot switch to Game View: No active Camera2D found.", "Error", JOptionPane.ERROR_MESSAGE);
            // When this is reached from the toggle, the ButtonGroup has already moved the
            // selection to Game, so both buttons are set back.
            sceneButton.setSelected(true);
            gameButton.setSelected(false); // Revert buttons
            return;
        }

        System.out.println("Switching to Game View (Paused)");
        isGameViewActive = true;
        sceneButton.setSelected(false);
        gameButton.setSelected(true);
        showGrid = false;
        sceneTree.setEnabled(false);
        rightPanel.setVisible(false);
        selectGameObject(null); // Deselect editor selection
        canvasPanel.repaint();
        canvasPanel.requestFocusInWindow(); // Ensure focus for potential runtime inputs later
    }

    // --- Runtime Input Handling Setup ---
    private static void addKeyBindings() {
        // WHEN_IN_FOCUSED_WINDOW bindings fire whenever any component of the window has focus, not
        // only the canvas.
        InputMap inputMap = canvasPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = canvasPanel.getActionMap();
        final String PRESS_PREFIX = "press_";
        final String RELEASE_PREFIX = "release_";
        String[] actions = {"move_left", "move_right", "move_up", "move_down", "jump"};
        // Parallel to actions by index: A is move_left, D move_right, W move_up, S move_down and
        // Space jump. removeKeyBindings repeats both arrays, so they must change together.
        int[] keyCodes = {KeyEvent.VK_A, KeyEvent.VK_D, KeyEvent.VK_W, KeyEvent.VK_S, KeyEvent.VK_SPACE};

        for (int i = 0; i < actions.length; i++) {
            final String action = actions[i];
            final int keyCode = keyCodes[i];
            // Modifier 0 means the stroke matches only when no modifier is held, so Shift+A does
            // not trigger move_left.
            inputMap.put(KeyStroke.getKeyStroke(keyCode, 0, false), PRESS_PREFIX + action);
            actionMap.put(PRESS_PREFIX + action, new AbstractAction() {
                @Override public void actionPerformed(ActionEvent e) { handleAction(action, true); }
            });
            // The release stroke lets a movement flag drop back to false when its key is let go.
            inputMap.put(KeyStroke.getKeyStroke(keyCode, 0, true), RELEASE_PREFIX + action);
            actionMap.put(RELEASE_PREFIX + action, new AbstractAction() {
                @Override public void actionPerformed(ActionEvent e) { handleAction(action, false); }
            });
        }
        System.out.println("Runtime key bindings added.");
    }

    private static void handleAction(String action, boolean pressed) {
        if (!gameRunning) return;
        // Every CharacterBody2D in the scene receives the same input, so several bodies move
        // together.
        List<GameObject> inputObjects = new ArrayList<>(gameObjects);
        for (GameObject obj : inputObjects) {
            if (obj instanceof CharacterBody2D character) {
                switch (action) {
                    case "move_left": character.setInputFlag(action, pressed); break;
                    case "move_right": character.setInputFlag(action, pressed); break;
                    case "move_up": character.setInputFlag(action, pressed); break;
                    case "move_down": character.setInputFlag(action, pressed); break;
                    // Jump is set only on press and never cleared here; updateGame clears it after
                    // one tick.
                    case "jump": if (pressed) character.setInputFlag(action, true); break;
                }
            }
        }
    }

    /**
     * Removes the same strokes and action keys that addKeyBindings put in, so a later play can add
     * them again.
     */
    private static void removeKeyBindings() {
        InputMap inputMap = canvasPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = canvasPanel.getActionMap();
        final String PRESS_PREFIX = "press_";
        final String RELEASE_PREFIX = "release_";
        String[] actions = {"move_left", "move_right", "move_up", "move_down", "jump"};
        int[] keyCodes = {KeyEvent.VK_A, KeyEvent.VK_D, KeyEvent.VK_W, KeyEvent.VK_S, KeyEvent.VK_SPACE};

        for (int i = 0; i < actions.length; i++) {
            inputMap.remove(KeyStroke.getKeyStroke(keyCodes[i], 0, false));
            actionMap.remove(PRESS_PREFIX + actions[i]);
            inputMap.remove(KeyStroke.getKeyStroke(keyCodes[i], 0, true));
            actionMap.remove(RELEASE_PREFIX + actions[i]);
        }
        System.out.println("Runtime key bindings removed.");
    }

    private static JMenuBar createMenuBar() {
        JMenuBar menuBar = new JMenuBar();

        // File Menu
        JMenu fileMenu = new JMenu("File");
        JMenuItem newSceneItem = new JMenuItem("New Scene");
        // New Scene: choose a file, normalise its extension, replace an existing file after
        // confirmation, then create it empty and load it.
        newSceneItem.addActionListener(e -> {
            JFileChooser fileChooser = new JFileChooser(projectRootDirectory);
            fileChooser.setDialogTitle("New Scene");
            // substring(1) drops the leading dot, because FileNameExtensionFilter takes extensions
            // without it.
            fileChooser.setFileFilter(new FileNameExtensionFilter("Unison Scene File (*.scene)", SCENE_FILE_EXTENSION.substring(1)));
            fileChooser.setSelectedFile(new File(projectRootDirectory, "NewScene" + SCENE_FILE_EXTENSION));
            int userSelection = fileChooser.showSaveDialog(frame);
            if (userSelection == JFileChooser.APPROVE_OPTION) {
                File newSceneFile = fileChooser.getSelectedFile();
                if (!newSceneFile.getName().toLowerCase().endsWith(SCENE_FILE_EXTENSION)) {
                    newSceneFile = new File(newSceneFile.getParentFile(), newSceneFile.getName() + SCENE_FILE_EXTENSION);
                }
                if (newSceneFile.exists()) {
                    int overwrite = JOptionPane.showConfirmDialog(frame, "Scene '" + newSceneFile.getName() + "' already exists. Overwrite?", "Confirm Overwrite", JOptionPane.YES_NO_OPTION);
                    if (overwrite != JOptionPane.YES_OPTION) return;
                    // If the delete fails, createSceneFile then finds the file still there and
                    // returns false, so nothing is loaded.
                    newSceneFile.delete(); // Replaced by the new, empty scene file below
                }
                // Only a newly created file is loaded, and it opens with demo or empty content
                // according to its name.
                if (createSceneFile(newSceneFile)) {
                    refreshProjectFilesTree();
                    loadScene(newSceneFile);
                }
            }
        });
        JMenuItem saveSceneItem = new JMenuItem("Save Scene");
        saveSceneItem.addActionListener(e -> saveScene());
        JMenuItem saveSceneAsItem = new JMenuItem("Save Scene As...");
        saveSceneAsItem.addActionListener(e -> saveSceneAs());
        JMenuItem exitItem = new JMenuItem("Exit");
        // Exits the JVM at once, with no save prompt.
        exitItem.addActionListener(e -> System.exit(0));
        fileMenu.add(newSceneItem);
        fileMenu.addSeparator();
        fileMenu.add(saveSceneItem);
        fileMenu.add(saveSceneAsItem);
        fileMenu.addSeparator();
        fileMenu.add(exitItem);
        menuBar.add(fileMenu);

        // Edit Menu
        JMenu editMenu = new JMenu("Edit");
        JMenuItem cutItem = new JMenuItem("Cut");
        JMenuItem copyItem = new JMenuItem("Copy");
        JMenuItem pasteItem = new JMenuItem("Paste");
        JMenuItem deleteItem = new JMenuItem("Delete");

        cutItem.addActionListener(e -> handleCut());
        copyItem.addActionListener(e -> handleCopy());
        pasteItem.addActionListener(e -> handlePaste());
        deleteItem.addActionListener(e -> handleDeleteSelected());

        editMenu.add(cutItem);
        editMenu.add(copyItem);
        editMenu.add(pasteItem);
        editMenu.add(deleteItem);
        menuBar.add(editMenu);

        // View Menu
        JMenu viewMenu = new JMenu("View");
        JMenu backgroundMenu = new JMenu("Background Color");
        JMenuItem bgDarkGray = new JMenuItem("Dark Gray");
        bgDarkGray.addActionListener(e -> setBackgroundColor(Color.DARK_GRAY));
        JMenuItem bgWhite = new JMenuItem("White");
        bgWhite.addActionListener(e -> setBackgroundColor(Color.WHITE));
        JMenuItem bgChoose = new JMenuItem("Choose...");
        bgChoose.addActionListener(e -> chooseBackgroundColor());
        backgroundMenu.add(bgDarkGray);
        backgroundMenu.add(bgWhite);
        backgroundMenu.add(bgChoose);

         JCheckBoxMenuItem gridMenuItem = new JCheckBoxMenuItem("Show Grid", showGrid);
         gridMenuItem.addActionListener(e -> {
             showGrid = gridMenuItem.isSelected();
             canvasPanel.repaint();
         });

         JMenuItem resetViewItem = new JMenuItem("Reset Editor View");
         resetViewItem.addActionListener(e -> {
             resetView(); // Call the reset method
         });

        viewMenu.add(backgroundMenu);
        viewMenu.addSeparator();
        viewMenu.add(gridMenuItem);
        viewMenu.add(resetViewItem);
        menuBar.add(viewMenu);

        // GameObject Menu
        JMenu gameObjectMenu = new JMenu("GameObject");
        JMenuItem addCamera = new JMenuItem("Add Camera2D");
        // Objects created from the menu start at (0, 0), and addGameObjectCentered moves them to
        // the middle of the current editor view.
        addCamera.addActionListener(e -> addGameObjectCentered(new Camera2D(0, 0, 800, 600)));
        JMenuItem addSquare = new JMenuItem("Add Square");
         addSquare.addActionListener(e -> addGameObjectCentered(new Square(0, 0, 30, 30)));
         JMenuItem addCircle = new JMenuItem("Add Circle");
         addCircle.addActionListener(e -> addGameObjectCentered(new Circle(0, 0, 20)));
         JMenuItem addTriangle = new JMenuItem("Add Triangle");
         addTriangle.addActionListener(e -> addGameObjectCentered(new Triangle(0, 0, 40)));
          JMenuItem addCapsule = new JMenuItem("Add Capsule");
         addCapsule.addActionListener(e -> addGameObjectCentered(new Capsule(0, 0, 25, 50))); // w=25, h=50
        // Add CharacterBody Menu Item
        JMenuItem addCharacterBody = new JMenuItem("Add CharacterBody2D");
        addCharacterBody.addActionListener(e -> addGameObjectCentered(new CharacterBody2D(0, 0, 40, 60))); // w=40, h=60


         gameObjectMenu.add(addCamera);
         gameObjectMenu.addSeparator();
         gameObjectMenu.add(addSquare);
         gameObjectMenu.add(addCircle);
         gameObjectMenu.add(addTriangle);
         gameObjectMenu.add(addCapsule);
         gameObjectMenu.addSeparator();
         gameObjectMenu.add(addCharacterBody);
         menuBar.add(gameObjectMenu);

        // UI Menu
        JMenu uiMenu = new JMenu("UI");
        JMenuItem addButton = new JMenuItem("Add Button");
        addButton.addActionListener(e -> addGameObjectCentered(new UIButton(0, 0, 100, 30, "Button")));
        JMenuItem addLabel = new JMenuItem("Add Label");
        addLabel.addActionListener(e -> addGameObjectCentered(new UILabel(0, 0, 150, 20, "Label Text")));
        uiMenu.add(addButton);
        uiMenu.add(addLabel);
        menuBar.add(uiMenu);

        // Help Menu
        JMenu helpMenu = new JMenu("Help");
        menuBar.add(helpMenu);

        // ***** Start Toolbar *****
        menuBar.add(Box.createHorizontalGlue()); // Pushes subsequent items to the middle

        // Scene/Game Toggle Buttons
        sceneButton = new JToggleButton("Scene"); // Use JToggleButton
        sceneButton.setToolTipText("Switch to Scene (Editor) View");
        sceneButton.setFocusable(false); // Prevent focus border
        sceneButton.setMargin(new Insets(2, 10, 2, 10)); // Adjust padding
        // switchToSceneView returns at once when the scene view is already active, so only a real
        // change does anything.
        sceneButton.addActionListener(e -> {
            if (sceneButton.isSelected()) { // Only act if becoming selected
                switchToSceneView();
            } else {
                // Clicking the selected button again keeps it selected
                 sceneButton.setSelected(true); // Keep scene selected
            }
        });

        gameButton = new JToggleButton("Game"); // Use JToggleButton
        gameButton.setToolTipText("Switch to Game (Runtime) View");
        gameButton.setFocusable(false); // Prevent focus border
         gameButton.setMargin(new Insets(2, 10, 2, 10)); // Adjust padding
        // switchToGameView may refuse when there is no camera, and in that case it sets the
        // toggles back itself.
        gameButton.addActionListener(e -> {
             if (gameButton.isSelected()) { // Only act if becoming selected
                switchToGameView();
             } else {
                // Clicking the selected button again keeps it selected
                gameButton.setSelected(true); // Keep game selected
             }
        });

        // Add toggle buttons to a group
        ButtonGroup sceneGameGroup = new ButtonGroup();
        // The group keeps at most one of the two toggles selected.
        sceneGameGroup.add(sceneButton);
        sceneGameGroup.add(gameButton);

        menuBar.add(sceneButton);
        menuBar.add(gameButton);

        menuBar.add(Box.createHorizontalGlue()); // Pushes remaining items to the middle too

        // Play/Stop Buttons (Green Play, Red Stop)
        playButton = new JButton("\u25b6"); // Play symbol
        playButton.setToolTipText("Start Game Execution");
        playButton.setFocusable(false);
        playButton.setForeground(new Color(0,150,0)); // Dark green
        playButton.setFont(playButton.getFont().deriveFont(Font.BOLD, 16f)); // Make symbol larger/bold
        playButton.setMargin(new Insets(0, 8, 0, 8)); // Adjust padding
        // pressPlay may refuse without a camera; it enables stop only once the game really starts.
        playButton.addActionListener(e -> pressPlay());

        stopButton = new JButton("\u25a0"); // Stop symbol
        stopButton.setToolTipText("Stop Game Execution");
        stopButton.setFocusable(false);
        stopButton.setForeground(Color.RED);
        stopButton.setFont(stopButton.getFont().deriveFont(Font.BOLD, 16f)); // Make symbol larger/bold
        stopButton.setMargin(new Insets(0, 8, 0, 8)); // Adjust padding
        stopButton.setEnabled(false); // Start disabled
        stopButton.addActionListener(e -> pressStop());

        menuBar.add(playButton);
        menuBar.add(stopButton);
        menuBar.add(Box.createHorizontalStrut(5)); // Add some space at the end


        return menuBar;
    }

    // --- Background Color Methods ---
    private static void setBackgroundColor(Color color) {
        // The minimap fill also reads this field, so the minimap follows the chosen colour.
        backgroundColor = color;
        canvasPanel.setBackground(color);
        canvasPanel.repaint();
    }
     private static void chooseBackgroundColor() {
        Color newColor = JColorChooser.showDialog(frame, "Choose Background Color", backgroundColor);
        // showDialog returns null on cancel, which leaves the colour unchanged.
        if (newColor != null) {
            setBackgroundColor(newColor);
        }
    }

    // --- Reset View Method ---
     private static void resetView() {
        // Only the editor camera is reset; the game camera's position and zoom stay as they are.
        panX = 0.0;
        panY = 0.0;
        zoomFactor = 1.0;
         // Resetting also returns to the scene view, which stops the game if it is running.
         if (isGameViewActive) {
            switchToSceneView();
        }
        canvasPanel.repaint();
        updateRightPanel();
    }

    // --- Delete Selected (Menu/Action) ---
    private static void handleDeleteSelected() {
         // Blocked in game view. The Scene and Assets nodes hold strings, so the check below never
         // lets them be deleted.
         if (!isEditable()) return;
        DefaultMutableTreeNode selectedNode = getSelectedSceneTreeNode();
        if (selectedNode != null && selectedNode.getUserObject() instanceof GameObject) {
            deleteGameObjectNode(selectedNode);
        }
    }


    private static JPanel createLeftPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createTitledBorder("Scene"));

        // The root holds a plain string, like the Assets node, so the renderer and the handlers
        // tell both apart from GameObject nodes by type.
        sceneRoot = new DefaultMutableTreeNode("Scene");
        // Apply a finished in-tree rename to the GameObject, rejecting duplicate names. The node keeps
        // its GameObject; the Scene and Assets nodes take the typed text as before.
        sceneTreeModel = new DefaultTreeModel(sceneRoot) {
            // Called by the tree's cell editor when an in-place edit is committed; newValue is the
            // typed text.
            @Override public void valueForPathChanged(TreePath path, Object newValue) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
                // For the Scene and Assets nodes, the default behaviour stores the typed text as
                // the node's user object. The node itself is unchanged, so comparisons by
                // reference still work.
                if (!(node.getUserObject() instanceof GameObject)) { super.valueForPathChanged(path, newValue); return; }
                     // In game view the edit is discarded and the row is redrawn with its old
                     // name.
                     if (!isEditable()) { sceneTreeModel.nodeChanged(node); return; }
                    GameObject go = (GameObject) node.getUserObject();
                    // The editor starts from the node's text, which comes from the object's
                    // toString. That is the plain name without the [ACTIVE] or [S] tags, so the
                    // tags never end up in a new name.
                    String newNameFromNode = newValue.toString();
                    if (!Objects.equals(go.getName(), newNameFromNode)) {
                       // isNameInUse treats blank text as taken, so renaming to spaces also gets
                       // this message. It also ignores case, so 'floor' clashes with an existing
                       // 'Floor'.
                       if (isNameInUse(newNameFromNode, go)) {
                            System.err.println("Rename failed: Name '" + newNameFromNode + "' already in use.");
                            // The node still holds the unchanged object and is repainted, so the
                            // tree shows the old name again.
                            sceneTreeModel.nodeChanged(node);
                             JOptionPane.showMessageDialog(frame, "Name '" + newNameFromNode + "' is already in use.", "Rename Failed", JOptionPane.WARNING_MESSAGE);
                       } else {
                           go.setName(newNameFromNode);
                           System.out.println("Renamed object via tree: " + go.getName());
                           // The node keeps the same object, so nodeChanged only makes the tree
                           // re-measure and redraw the row for the new name.
                           sceneTreeModel.nodeChanged(node);
                       }
                    }
                    // Refreshes the inspector's name field, which otherwise keeps showing the old
                    // name.
                    updateRightPanel();
            }
        };
        sceneTree = new JTree(sceneTreeModel);
        // One node at a time, since the selection listener and the menu handlers read a single
        // path.
        sceneTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        sceneTree.setCellRenderer(new SceneTreeCellRenderer());
        // In-place rename is enabled; the model override above decides what a finished edit does.
        sceneTree.setEditable(true);
        // Clicking away from an edit commits it instead of cancelling it.
        sceneTree.setInvokesStopCellEditing(true);

        // The Assets node is added once here, and clearCurrentSceneState recreates it on every
        // scene load.
        assetsNode = new DefaultMutableTreeNode("Assets");
        assetsNode.setAllowsChildren(true);
        sceneRoot.add(assetsNode);
        sceneTree.expandRow(0);

        // Tree selections feed selectGameObject, and selectGameObject in turn sets the tree
        // selection, which fires this listener again. The equality check below stops that loop.
        sceneTree.addTreeSelectionListener(e -> {
            // The tree is disabled in game view, and any selection made there is cleared at once.
            if (isGameViewActive) { sceneTree.clearSelection(); return; }
            DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) sceneTree.getLastSelectedPathComponent();
            GameObject newlySelected = null;
            if (selectedNode != null && selectedNode.getUserObject() instanceof GameObject) {
                newlySelected = (GameObject) selectedNode.getUserObject();
            }
            // Selecting the Scene or Assets node gives null, which deselects any object.
            if (!Objects.equals(selectedObject, newlySelected)) {
                selectGameObject(newlySelected);
            }
        });

        sceneTree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (isGameViewActive) return;
                // Popups open on a completed right-button click.
                if (SwingUtilities.isRightMouseButton(e)) {
                    // Returns the nearest row even when the click falls below the last one, so the
                    // else branch is reached only when the tree shows no rows.
                    int row = sceneTree.getClosestRowForLocation(e.getX(), e.getY());
                    if (row != -1) {
                        // Selecting first fires the selection listener, so the row's object is
                        // selected. The popup is built for the row's node, as deselecting clears
                        // the tree selection again for the Scene and Assets nodes.
                        sceneTree.setSelectionRow(row);
                        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) sceneTree.getPathForRow(row).getLastPathComponent();
                        if (selectedNode != null) {
                            JPopupMenu popupMenu = createSceneTreePopupMenu(selectedNode);
                            if (popupMenu != null && popupMenu.getComponentCount() > 0) {
                                popupMenu.show(e.getComponent(), e.getX(), e.getY());
                            }
                        }
                    } else {
                        sceneTree.clearSelection();
                        selectGameObject(null);
                        JPopupMenu popupMenu = createSceneTreePopupMenu(sceneRoot);
                         if (popupMenu != null && popupMenu.getComponentCount() > 0) {
                           popupMenu.show(e.getComponent(), e.getX(), e.getY());
                        }
                    }
                }
            }
        });

        JScrollPane treeScrollPane = new JScrollPane(sceneTree);
        panel.add(treeScrollPane, BorderLayout.CENTER);
        return panel;
    }

     /**
      * Moves a new object so that its bounds are centred in the current editor view, then adds it
      * under the scene root.
      */
     private static void addGameObjectCentered(GameObject obj) {
         // Adding is blocked in game view, where the view centre would come from the game camera.
         if(isGameViewActive) { System.out.println("Cannot add GameObjects while in Game View."); return; }
         // The screen centre in world units; with the default view and an 800 x 600 canvas this is
         // (400, 300).
         Point2D centerWorld = screenToWorld(new Point(canvasPanel.getWidth() / 2, canvasPanel.getHeight() / 2));
         Rectangle2D bounds = obj.getBounds();
         // This moves the object by the distance from its bounds' centre to the view centre, so
         // every type ends up centered, whatever point its x, y marks. A 30x30 Square with a world
         // center of (100, 100) gets x = y = 85; a Circle gets x = y = 100.
         obj.setX(obj.getX() + centerWorld.getX() - bounds.getCenterX());
         obj.setY(obj.getY() + centerWorld.getY() - bounds.getCenterY());
         addGameObjectInternal(obj, sceneRoot); // Always add to root
     }

     /**
      * Adds an object to the list and as the last child of the given node, makes it the active
      * camera if none is set, and selects it in the editor.
      */
     private static void addGameObjectInternal(GameObject obj, DefaultMutableTreeNode parentNode) {
          // A null parent, as from a node that has no parent, falls back to the root.
          if (parentNode == null) parentNode = sceneRoot;
          // Clashing names are changed before the object is added: a second Square becomes 'Square
          // Copy' and a third 'Square Copy 2'.
          if (isNameInUse(obj.getName(), null)) obj.setName(generateUniqueName(obj.getName()));

          // The list entry and the node are added in the same call so they stay one to one; the
          // node's user object is the object itself.
          gameObjects.add(obj);
          DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(obj);
          // Inserting through the model fires the events the tree needs. The new node goes after
          // the existing children.
          sceneTreeModel.insertNodeInto(newNode, parentNode, parentNode.getChildCount());
          TreePath parentPath = new TreePath(parentNode.getPath());
          sceneTree.expandPath(parentPath);

          if (obj instanceof Camera2D) {
             Camera2D cam = (Camera2D) obj;
             // Only the first camera is made active; later cameras are added inactive.
             if (activeGameCamera == null) {
                 activeGameCamera = cam;
                 System.out.println("Active game camera set to: " + activeGameCamera.getName());
                 sceneTreeModel.nodeChanged(newNode); // The row widens for its [ACTIVE] tag
             }
              // If the inspector is showing this camera, its Active check box is refreshed.
              if (selectedObject == cam) updateRightPanel();
          }

         // Objects are selected only in the editor; in game view they are added without selection.
         if (!isGameViewActive) {
            selectGameObject(obj); // Select the newly added object
            // Scrolling is queued so it runs after the tree has laid out the new row.
            SwingUtilities.invokeLater(() -> {
                TreePath newNodePath = new TreePath(newNode.getPath());
                if(sceneTree.isVisible() && newNodePath != null && sceneTree.getModel() == sceneTreeModel) {
                    sceneTree.scrollPathToVisible(newNodePath);
                }
            });
         }
         System.out.println("Added: " + obj.getName() + " [" + obj.getId() + "] to " + parentNode.getUserObject() + " at world (" + String.format("%.1f", obj.getX()) + ", " + String.format("%.1f", obj.getY()) + ")");
     }

    /**
     * The single entry point for selection. It keeps selectedObject, the tree selection, the
     * inspector and the canvas highlight consistent.
     */
    private static void selectGameObject(GameObject objToSelect) {
        // In game view nothing can be selected, whatever is passed in.
        if (isGameViewActive) {
            // No selection while the game view is running
            selectedObject = null;
            if (sceneTree.getSelectionCount() > 0) {
                sceneTree.clearSelection();
            }
            updateRightPanel();
            canvasPanel.repaint();
            return;
        }
        // Returns early when the selection is unchanged, which also ends the loop through the tree
        // selection listener.
        if (Objects.equals(selectedObject, objToSelect))
            return;
        selectedObject = objToSelect;
        if (selectedObject == null) {
            sceneTree.clearSelection();
        } else {
            // Searches the whole tree, so objects under Assets are found as well as those under
            // the root.
            DefaultMutableTreeNode node = findNodeByUserObject(sceneRoot, selectedObject);
            if (node != null) {
                TreePath path = new TreePath(node.getPath());
                if (!sceneTree.isPathSelected(path)) {
                    // Sets the path only when needed, so the listener fires at most once.
                    sceneTree.setSelectionPath(path);
                }
                if (sceneTree.isVisible() && path != null && sceneTree.getModel() == sceneTreeModel) {
                    sceneTree.scrollPathToVisible(path);
                }
            } else {
                // An object that is not in the tree stays as selectedObject, but the tree shows
                // nothing selected.
                sceneTree.clearSelection();
                System.err.println("Warning: Selected object " + objToSelect.getName() + " not found in scene tree!");
            }
        }
        updateRightPanel();
        canvasPanel.repaint();
    }

    /**
     * Builds the right-click menu for one tree node: object actions for GameObject nodes, add and
     * paste items for the root, and import and image paste for Assets.
     */
    private static JPopupMenu createSceneTreePopupMenu(DefaultMutableTreeNode node) {
        JPopupMenu popupMenu = new JPopupMenu();
        // Returns an empty menu in game view; callers show a menu only when it has items.
        if (isGameViewActive) return popupMenu;
        Object userObject = node.getUserObject();

        if (userObject instanceof GameObject) {
            GameObject go = (GameObject) userObject;
            JMenuItem duplicateItem = new JMenuItem("Duplicate");
            duplicateItem.addActionListener(e -> duplicateGameObjectNode(node));
            JMenuItem cutItem = new JMenuItem("Cut");
            cutItem.addActionListener(e -> cutGameObjectNode(node));
            JMenuItem copyItem = new JMenuItem("Copy");
            copyItem.addActionListener(e -> copyGameObjectNode(node));
            JMenuItem deleteItem = new JMenuItem("Delete");
            deleteItem.addActionListener(e -> deleteGameObjectNode(node));

            popupMenu.add(duplicateItem);
            popupMenu.addSeparator();
            popupMenu.add(cutItem);
            popupMenu.add(copyItem);
            popupMenu.addSeparator();
            popupMenu.add(deleteItem);

            // The collider toggle appears only for plain shapes and images. Character bodies have
            // a collider by default, and the collision code skips cameras and UI.
            if (!(go instanceof CharacterBody2D || go instanceof Camera2D || 
                  go instanceof UIButton || go instanceof UILabel)) {
                popupMenu.addSeparator();
                JCheckBoxMenuItem colliderItem = new JCheckBoxMenuItem("Enable Box Collider");
                // The check box state is read once, when the menu is built.
                colliderItem.setState(go.hasBoxCollider());
                colliderItem.addActionListener(e -> {
                    // Checked again at click time, since the view may have changed while the menu
                    // was open.
                    if (!isEditable()) return;
                    go.setHasBoxCollider(colliderItem.isSelected());
                    updateRightPanel();
                    canvasPanel.repaint();
                });
                popupMenu.add(colliderItem);
            }

            // Script Actions
            popupMenu.addSeparator();
            JMenuItem editScriptItem = new JMenuItem("Edit Script");
            editScriptItem.addActionListener(e -> openCodeEditor(go, false));
            JMenuItem newScriptItem = new JMenuItem("New Script");
            newScriptItem.addActionListener(e -> openCodeEditor(go, true));
            JMenuItem detachScriptItem = new JMenuItem("Detach Script");
            detachScriptItem.addActionListener(e -> detachScript(go));
            popupMenu.add(newScriptItem);
            popupMenu.add(editScriptItem);
            popupMenu.add(detachScriptItem);
            // Edit and Detach need an attached script. New is always available and replaces any
            // existing script when saved.
            editScriptItem.setEnabled(go.hasScript());
            detachScriptItem.setEnabled(go.hasScript());


        } else if (node == sceneRoot) { // Use == reference comparison
            // The root menu offers the same object types as the GameObject and UI menus, and each
            // is centred in the view.
            JMenuItem addCameraItem = new JMenuItem("Add Camera2D");
            addCameraItem.addActionListener(e -> addGameObjectCentered(new Camera2D(0, 0, 800, 600)));
            popupMenu.add(addCameraItem);
            popupMenu.addSeparator();

            JMenu addBasicMenu = new JMenu("Add Basic Shape");
            addBasicMenu.add(new JMenuItem("Square")).addActionListener(e -> addGameObjectCentered(new Square(0, 0, 30, 30)));
            addBasicMenu.add(new JMenuItem("Circle")).addActionListener(e -> addGameObjectCentered(new Circle(0, 0, 20)));
            addBasicMenu.add(new JMenuItem("Triangle")).addActionListener(e -> addGameObjectCentered(new Triangle(0, 0, 40)));
            addBasicMenu.add(new JMenuItem("Capsule")).addActionListener(e -> addGameObjectCentered(new Capsule(0, 0, 25, 50)));
            popupMenu.add(addBasicMenu);

            JMenu addPhysicsMenu = new JMenu("Add Physics");
            addPhysicsMenu.add(new JMenuItem("CharacterBody2D")).addActionListener(e -> addGameObjectCentered(new CharacterBody2D(0, 0, 40, 60)));
            popupMenu.add(addPhysicsMenu);

            JMenu addUiMenu = new JMenu("Add UI");
            addUiMenu.add(new JMenuItem("Button")).addActionListener(e -> addGameObjectCentered(new UIButton(0, 0, 100, 30, "Button")));
            addUiMenu.add(new JMenuItem("Label")).addActionListener(e -> addGameObjectCentered(new UILabel(0, 0, 150, 20, "Label Text")));
            popupMenu.add(addUiMenu);

            popupMenu.addSeparator();
            JMenuItem pasteItem = new JMenuItem("Paste");
            pasteItem.addActionListener(e -> handlePaste());
            // Paste is enabled whenever something is on the clipboard. The right-click has
            // selected the root row, so handlePaste puts the object under the root.
            pasteItem.setEnabled(clipboardObject != null);
            popupMenu.add(pasteItem);

        } else if (node == assetsNode) { // Use == reference comparison
            JMenuItem importImageItem = new JMenuItem("Import Image Asset...");
            importImageItem.addActionListener(e -> importImageToAssetsNode());
            popupMenu.add(importImageItem);
            JMenuItem pasteItem = new JMenuItem("Paste");
            pasteItem.addActionListener(e -> handlePasteToNode(node));
            // Only an image object on the clipboard can be pasted into Assets from here.
            pasteItem.setEnabled(clipboardObject instanceof ImageObject);
            popupMenu.add(pasteItem);
        }
        return popupMenu;
    }
    
    private static void detachScript(GameObject go) {
        if (!isEditable()) return;
        // Objects without a script are left alone, so no confirmation is shown for them.
        if(go == null || !go.hasScript()) return;
        int choice = JOptionPane.showConfirmDialog(frame, "Detach script from '" + go.getName() + "'?", "Confirm Detach", JOptionPane.YES_NO_OPTION);
        if (choice == JOptionPane.YES_OPTION) {
            // An empty script counts as none, so hasScript is false afterwards.
            go.setScript("");
            sceneTreeModel.nodeChanged(findNodeByUserObject(sceneRoot, go)); // The row drops its [S] tag
            System.out.println("Script detached from " + go.getName());
             updateRightPanel(); // Refresh properties panel
        }
    }

    /**
     * The Edit menu acts on the selected tree node, which follows the canvas selection.
     */
    private static void handleCut() {
        if (!isEditable()) return;
        DefaultMutableTreeNode selectedNode = getSelectedSceneTreeNode();
        if (selectedNode != null && selectedNode.getUserObject() instanceof GameObject) {
             cutGameObjectNode(selectedNode);
        }
    }

    private static void handleCopy() {
        if (!isEditable()) return;
        DefaultMutableTreeNode selectedNode = getSelectedSceneTreeNode();
         if (selectedNode != null && selectedNode.getUserObject() instanceof GameObject) {
              copyGameObjectNode(selectedNode);
         }
    }

    /**
     * Works out where a menu paste goes from the tree selection, then hands over to
     * pasteGameObjectNode.
     */
    private static void handlePaste() {
        if (!isEditable()) return;
        DefaultMutableTreeNode targetNode = getSelectedSceneTreeNode();
        // With nothing selected, or with Assets selected, the paste goes to the root. A selected
        // object makes the paste a sibling, so selecting an image under Assets pastes into Assets.
        if (targetNode == null || targetNode == assetsNode) {
            targetNode = sceneRoot; // Default paste to root
        } else if (targetNode.getUserObject() instanceof GameObject) {
            // Paste as sibling to the selected object
            targetNode = (DefaultMutableTreeNode) targetNode.getParent();
            if (targetNode == null) targetNode = sceneRoot; // Should not happen if GO is child of root
        }
         // Ensure we always paste into a folder or the root
         if (targetNode != null && !targetNode.getAllowsChildren()){
             targetNode = (DefaultMutableTreeNode) targetNode.getParent();
             if(targetNode == null) targetNode = sceneRoot;
         } else if (targetNode == null) {
             targetNode = sceneRoot;
         }
        if (targetNode == null) { // Should only happen if sceneRoot is null, which is bad
            System.err.println("Paste Error: Target node could not be determined. Pasting to root.");
            targetNode = sceneRoot; 
            // pasteGameObjectNode will handle the null targetParentNode by defaulting
        }
        pasteGameObjectNode(targetNode);
    }

    /**
     * Used by the Assets popup; it pastes into the given node instead of working from the tree
     * selection.
     */
    private static void handlePasteToNode(DefaultMutableTreeNode targetNode) {
         if (!isEditable()) return;
         if (targetNode == null) {
              System.err.println("Paste Error: Target node is null.");
              return;
         }
        pasteGameObjectNode(targetNode);
    }

    private static void deleteGameObjectNode(DefaultMutableTreeNode node) {
        if (!isEditable()) return;
        // The root has no parent and holds a string, so it can never be deleted here.
        if (node == null || node.getParent() == null || !(node.getUserObject() instanceof GameObject)) return;
        GameObject gameObject = (GameObject) node.getUserObject();

        // Removed first, so the camera search below finds only the remaining cameras.
        gameObjects.remove(gameObject);
        // Only deleting the active camera moves the active role; deleting any other camera leaves
        // it where it is.
        if (gameObject instanceof Camera2D && gameObject == activeGameCamera) {
            activeGameCamera = null;
            System.out.println("Active game camera was deleted.");
             // Fall back to the first remaining camera
             findAndSetFirstActiveCamera();
             if (selectedObject instanceof Camera2D) {
                 updateRightPanel();
             }
        }

        // Dropping the selection hides the inspector, so it stops showing the deleted object.
        if (Objects.equals(gameObject, selectedObject)) selectGameObject(null);
        if (Objects.equals(gameObject, selectedObjectForDragging)) {
            currentDragMode = DragMode.NONE;
            selectedObjectForDragging = null;
            dragStartOffsetWorld = null;
            dragLastWorldPoint = null;
        }
         // A pending cut of this object is cancelled, so a later paste cannot bring the deleted
         // object back.
         if (isCutOperation && Objects.equals(gameObject.getId(), clipboardObjectId)) {
             clipboardObject = null;
             clipboardObjectId = null;
             isCutOperation = false;
         }

        // The model call removes the row and fires the events the tree needs; the list entry was
        // removed above.
        sceneTreeModel.removeNodeFromParent(node);
        canvasPanel.repaint();
        System.out.println("Deleted: " + gameObject.getName() + " [" + gameObject.getId() + "]");
    }

    /**
     * Makes the first Camera2D in list order active, which is the earliest-added camera still
     * present, or leaves none active.
     */
    private static void findAndSetFirstActiveCamera() {
         activeGameCamera = null;
         List<GameObject> cameraSearchObjects = new ArrayList<>(gameObjects); // Use a snapshot
         for (GameObject obj : cameraSearchObjects) {
              if (obj instanceof Camera2D) {
                   activeGameCamera = (Camera2D) obj;
                   System.out.println("Found and set new active game camera: " + activeGameCamera.getName());
                   // Redraws the new camera's row so it gains its [ACTIVE] tag.
                   sceneTreeModel.nodeChanged(findNodeByUserObject(sceneRoot, activeGameCamera));
                   return; // Found the first one
              }
         }
         System.out.println("No remaining Camera2D objects found in the scene.");
         // With no camera left, the inspector is refreshed; play and game view refuse until a
         // camera is added.
         updateRightPanel(); // Ensure Game View button state is updated
    }


    private static void duplicateGameObjectNode(DefaultMutableTreeNode node) {
        if (!isEditable()) return;
        if (node == null  || !(node.getUserObject() instanceof GameObject)) return;
        GameObject originalObject = (GameObject) node.getUserObject();
        // An offset of 20 screen pixels in world units, but at least 10: zoom 1 gives 20, zoom 4
        // gives 10 and zoom 0.5 gives 40. It is truncated to an int when passed on.
        double offset = Math.max(10.0, 20.0 / zoomFactor);
        GameObject newObject = createCopy(originalObject, (int) offset);
        if (newObject != null) {
            // The copy goes under the original's parent, so a duplicated image stays in Assets.
            addGameObjectInternal(newObject, (DefaultMutableTreeNode) node.getParent());
        }
    }

    private static void cutGameObjectNode(DefaultMutableTreeNode node) {
        if (!isEditable()) return;
        if (node == null  || !(node.getUserObject() instanceof GameObject)) return;
        // Cut removes nothing. The object stays in the scene, marked, until a paste moves it.
        clipboardObject = (GameObject) node.getUserObject();
        clipboardObjectId = clipboardObject.getId();
        isCutOperation = true;
        System.out.println("Cut: " + clipboardObject.getName() + " [" + clipboardObjectId + "]");
        // Redraws the tree so the renderer greys the cut row.
        sceneTree.repaint();
    }

    private static void copyGameObjectNode(DefaultMutableTreeNode node) {
        if (!isEditable()) return;
        if (node == null  || !(node.getUserObject() instanceof GameObject)) return;
        GameObject original = (GameObject) node.getUserObject();
        // A snapshot taken now, with offset 0 and a new id; later edits to the original do not
        // reach the clipboard.
        clipboardObject = createCopy(original, 0);
        if (clipboardObject != null) {
            // A copy replaces any pending cut, and the repaint below returns the previously cut
            // row to its normal colour.
            clipboardObjectId = null;
            isCutOperation = false;
            System.out.println("Copied: " + original.getName() + " as new object " + clipboardObject.getName() + " [" + clipboardObject.getId() + "]");
            sceneTree.repaint();
        } else {
            System.err.println("Failed to create copy for clipboard.");
        }
    }

    /**
     * Pastes the clipboard under a target node. A cut moves the same object, while a copy adds a
     * fresh copy each time.
     */
    private static void pasteGameObjectNode(DefaultMutableTreeNode targetParentNode) {
        if (!isEditable()) return;
        if (clipboardObject == null) {
            System.out.println("Paste: Clipboard is empty");
            return;
        }
         // If target is null or not a folder, paste to root
        if (targetParentNode == null || !targetParentNode.getAllowsChildren()) {
            System.out.println("Paste: Target node '" + (targetParentNode != null ? targetParentNode.getUserObject() : "null") +
                               "' does not allow children or is null. Pasting to root.");
             targetParentNode = sceneRoot;
        }

        System.out.println("Pasting " + clipboardObject.getName() + " [" + clipboardObject.getId() + "] (Cut: " + isCutOperation + ") into " + targetParentNode.getUserObject());

        GameObject objectToPaste = null;

        // Cut path: the object is moved only if the node with the saved id still holds that very
        // object.
        if (isCutOperation) {
            DefaultMutableTreeNode originalNode = findNodeByGameObjectId(sceneRoot, clipboardObjectId);
             if (originalNode != null && originalNode.getUserObject() == clipboardObject) {
                 objectToPaste = clipboardObject;
                  // Removed from the tree and the list here, then added again below under the new
                  // parent, with the same id and name.
                  sceneTreeModel.removeNodeFromParent(originalNode);
                  gameObjects.remove(objectToPaste); // addGameObjectInternal adds it back once, under its own name
                  System.out.println("Moving original object via cut/paste.");
             } else {
                 System.err.println("Cut cancelled: Original object not found or modified. Pasting a copy instead.");
                 isCutOperation = false;
                 // The fallback copy is placed 10 units right of and below the clipboard object.
                 objectToPaste = createCopy(clipboardObject, 10);
                 if(objectToPaste == null) return; // Exit if copy failed
             }
             // A cut can be pasted only once. The clipboard is emptied and the greyed row
             // repainted.
             clipboardObject = null; clipboardObjectId = null; isCutOperation = false;
             sceneTree.repaint();
        } else {
            // Each paste copies the clipboard copy again with a 10-unit offset. Copying a Square
            // at (50, 50) and pasting twice puts both pastes at (60, 60), with different names.
            objectToPaste = createCopy(clipboardObject,  10);
             if (objectToPaste == null) {
                 System.err.println("Failed to create copy for paste operation.");
                 return;
             }
             System.out.println("Pasting a new copy: " + objectToPaste.getName() + " [" + objectToPaste.getId() + "]");
        }

        addGameObjectInternal(objectToPaste, targetParentNode);
    }

    /**
     * Builds a new object of the same type, offset by the given amount on both axes, and copies
     * its type-specific settings plus colour, collider, script and a unique name.
     */
    private static GameObject createCopy(GameObject originalObject, int offset) {
        GameObject newObject = null;
        double newX = originalObject.getX() + offset;
        double newY = originalObject.getY() + offset;

        try {
            if (originalObject instanceof Square) {
                Square o = (Square) originalObject;
                newObject = new Square(newX, newY, o.width, o.height);
            } else if (originalObject instanceof Circle) {
                Circle o = (Circle) originalObject;
                newObject = new Circle(newX, newY, o.radius);
            } else if (originalObject instanceof Triangle) {
                Triangle o = (Triangle) originalObject;
                newObject = new Triangle(newX, newY, o.size);
            } else if (originalObject instanceof Capsule) {
                Capsule o = (Capsule) originalObject;
                newObject = new Capsule(newX, newY, o.width, o.height);
            } else if (originalObject instanceof CharacterBody2D) {
                CharacterBody2D o = (CharacterBody2D) originalObject;
                // The physics settings are copied; velocity, floor state and input flags start
                // fresh.
                newObject = new CharacterBody2D(newX, newY, o.width, o.height);
                ((CharacterBody2D) newObject).gravityScale = o.gravityScale;
                ((CharacterBody2D) newObject).jumpVelocityImpulse = o.jumpVelocityImpulse;
                ((CharacterBody2D) newObject).maxFallSpeed = o.maxFallSpeed;
                ((CharacterBody2D) newObject).defaultMoveSpeed = o.defaultMoveSpeed;
            } else if (originalObject instanceof Camera2D) {
                Camera2D o = (Camera2D) originalObject;
                // Zoom goes through setZoom and so stays in range. A copied camera becomes active
                // only if no camera is active when it is added.
                newObject = new Camera2D(newX, newY, o.width, o.height);
                ((Camera2D) newObject).setZoom(o.getZoom());
            } else if (originalObject instanceof ImageObject) {
                ImageObject o = (ImageObject) originalObject;
                // The copy refers to the same BufferedImage as the original, which getImage
                // returns directly.
                newObject = new ImageObject(newX, newY, o.getImage(), o.getOriginalFileName());
            } else if (originalObject instanceof UIButton) {
                UIButton o = (UIButton) originalObject;
                // UI copies keep size and text. Font and text colour come from the constructor
                // defaults, as they do in the originals.
                newObject = new UIButton(newX, newY, o.width, o.height, o.getText());
            } else if (originalObject instanceof UILabel) {
                UILabel o = (UILabel) originalObject;
                newObject = new UILabel(newX, newY, o.width, o.height, o.getText());
            } else {
                System.err.println("Warning: Attempting to copy unknown GameObject type: " + originalObject.getClass().getName());
            }

            // These overwrite the constructor defaults, so a copied button keeps a custom colour
            // instead of light grey.
            if (newObject != null) {
                newObject.setColor(originalObject.getColor());
                newObject.setHasBoxCollider(originalObject.hasBoxCollider());
                newObject.setScript(originalObject.getScript());
                 // The name is made unique against the scene now, and addGameObjectInternal checks
                 // it again when the copy is added.
                 newObject.setName(generateUniqueName(originalObject.getName()));
            }
        } catch (Exception e) { // Catch potential errors during object creation
             // Any failure returns null, and every caller checks for it.
             System.err.println("Error creating copy of " + originalObject.getName() + ": " + e.getMessage());
            e.printStackTrace();
            return null; // Return null if copy fails
        }

        return newObject;
    }

/**
 * Strips a trailing ' Copy' or ' Copy N', then returns the first free name among base, base Copy,
 * base Copy 2, base Copy 3 and so on.
 */
private static String generateUniqueName(String baseName) {
        // 'Square Copy 3' and 'Square Copy' both reduce to 'Square', so copies of copies do not
        // get ever longer names.
        String base = baseName.replaceAll(" Copy(?: \\d+)?$", "").trim();
        // An empty base, such as the part before the dot of an image file named '.png', becomes
        // 'GameObject'.
        if (base.isEmpty()) base = "GameObject";

        String potentialName = base;
        int count = 1;
        // With Square and Square Copy taken, the result is Square Copy 2. isNameInUse ignores
        // case, so an existing 'square' also counts as taken.
        if (isNameInUse(potentialName, null)) {
            potentialName = base + " Copy";
            if (isNameInUse(potentialName, null)) {
                count = 2;
                potentialName = base + " Copy " + count;
                while(isNameInUse(potentialName, null)) {
                    count++;
                    potentialName = base + " Copy " + count;
                }
            }
        } return potentialName;
    }

/**
 * Blank names always count as taken. self is skipped by reference, so an object can keep its own
 * name or change only its case.
 */
private static boolean isNameInUse(String name, GameObject self) {
        if (name == null || name.trim().isEmpty()) return true;
        // Iterate over a copy to prevent ConcurrentModificationException
        List<GameObject> nameCheckObjects = new ArrayList<>(gameObjects);
        for (GameObject obj : nameCheckObjects) {
            // Only the candidate is trimmed. It is compared without regard to case against the
            // stored names as they are.
            if (obj != self && obj.getName().equalsIgnoreCase(name.trim())) {
                return true;
            }
        } return false;
}
/**
 * Depth-first search that matches through GameObject.equals, so by class and id, and returns the
 * first match.
 */
private static DefaultMutableTreeNode findNodeByUserObject(DefaultMutableTreeNode startNode, Object userObject) {
        if (startNode == null || userObject == null) return null;
        if (Objects.equals(startNode.getUserObject(), userObject)) return startNode;
        for (int i = 0; i < startNode.getChildCount(); i++) {
            TreeNode child = startNode.getChildAt(i);
            if (child instanceof DefaultMutableTreeNode) {
                DefaultMutableTreeNode found = findNodeByUserObject((DefaultMutableTreeNode) child, userObject);
                if (found != null) return found;
            }
        } return null;
}
/**
 * The same depth-first search, but matching by id alone.
 */
private static DefaultMutableTreeNode findNodeByGameObjectId(DefaultMutableTreeNode startNode, UUID id) {
     if (startNode == null || id == null) return null;
     Object userObject = startNode.getUserObject();
     if (userObject instanceof GameObject) {
         GameObject go = (GameObject) userObject;
         if (id.equals(go.getId())) return startNode;
     }
     for (int i = 0; i < startNode.getChildCount(); i++) {
         TreeNode child = startNode.getChildAt(i);
         if (child instanceof DefaultMutableTreeNode) {
             DefaultMutableTreeNode found = findNodeByGameObjectId((DefaultMutableTreeNode) child, id);
             if (found != null) return found;
         }
     }
     return null;
}
/**
 * The tree allows a single selection, so the last component of the path is the selected node.
 */
private static DefaultMutableTreeNode getSelectedSceneTreeNode() {
        TreePath path = sceneTree.getSelectionPath();
        return (path != null) ? (DefaultMutableTreeNode) path.getLastPathComponent() : null;
}

/**
 * Copies a chosen image into the project's assets folder, reads it back from there and adds it
 * under Assets as an ImageObject centred in the view.
 */
private static void importImageToAssetsNode() {
        if (!isEditable()) return;
        if (assetsNode == null) {
            JOptionPane.showMessageDialog(frame, "Assets node not found in the scene tree.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        JFileChooser fileChooser = new JFileChooser(); fileChooser.setDialogTitle("Import Image Asset");
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY); fileChooser.setMultiSelectionEnabled(false);
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("Images (png, jpg, gif)", "png", "jpg", "jpeg", "gif"));
        fileChooser.setCurrentDirectory(projectRootDirectory);
        int returnValue = fileChooser.showOpenDialog(frame);
        if (returnValue == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileChooser.getSelectedFile();
            try {
                // Assets are copied into an 'assets' folder under the project root, which is
                // created if missing.
                File assetsDir = new File(projectRootDirectory, "assets");
                if (!assetsDir.exists()) assetsDir.mkdirs();
                File destFile = new File(assetsDir, selectedFile.getName());
                try {
                    Path sourcePath = selectedFile.toPath(); Path destPath = destFile.toPath();
                    // An existing file with the same name is replaced. Choosing a file that is
                    // already in that folder copies it onto itself, which Files.copy finishes
                    // without copying.
                    Files.copy(sourcePath, destPath, StandardCopyOption.REPLACE_EXISTING);
                    System.out.println("Copied asset to: " + destFile.getAbsolutePath());
                    refreshProjectFilesTree();
                } catch (IOException copyEx) {
                    JOptionPane.showMessageDialog(frame, "Error copying file to project: " + copyEx.getMessage(), "Import Error", JOptionPane.ERROR_MESSAGE);
                    copyEx.printStackTrace(); return;
                }
                // ImageIO.read returns null for formats it cannot decode, and the else branch
                // reports that.
                BufferedImage img = ImageIO.read(destFile);
                if (img != null) {
                    ImageObject imgObj = new ImageObject(0, 0, img, destFile.getName());
                    // The name is the text before the first dot, so hero.sprite.png gives 'hero'.
                    imgObj.setName(generateUniqueName(destFile.getName().split("\\.")[0]));
                    Point2D centerWorld = screenToWorld(new Point(canvasPanel.getWidth() / 2, canvasPanel.getHeight() / 2));
                    // Centred, using the image's pixel size as its world size.
                    imgObj.setX(centerWorld.getX() - imgObj.getBounds().getWidth() / 2);
                    imgObj.setY(centerWorld.getY() - imgObj.getBounds().getHeight() / 2);
                    addGameObjectInternal(imgObj, assetsNode);
                    System.out.println("Imported and added image object: " + imgObj.getName());
                } else {
                    JOptionPane.showMessageDialog(frame, "Could not load image from copied file: " + destFile.getName(), "Import Error", JOptionPane.ERROR_MESSAGE);
                }
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(frame, "Error reading image file: " + ex.getMessage(), "Import Error", JOptionPane.ERROR_MESSAGE);
                ex.printStackTrace();
            }
        }
}
/**
 * Draws the editor's visible world area into the minimap image. The area is fitted inside 150 x
 * 100 with equal scaling on both axes, and the leftover space is split evenly.
 */
private static void renderSceneToMinimap(BufferedImage targetImage) {
        // Skips drawing until the canvas has a size.
        if (canvasPanel == null || canvasPanel.getWidth() <= 0 || targetImage == null) return;
        Graphics2D g2d = targetImage.createGraphics();
        try {
            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            // Fills a fixed MINIMAP_WIDTH x MINIMAP_HEIGHT area, so the target image is expected to
            // be that size.
            g2d.setColor(backgroundColor); g2d.fillRect(0, 0, MINIMAP_WIDTH, MINIMAP_HEIGHT);
            // The same editor transform as createCameraTransform's editor branch, so the minimap
            // always follows the editor view, even in game view.
            AffineTransform editorTx = new AffineTransform();
            double viewCenterX = canvasPanel.getWidth() / 2.0, viewCenterY = canvasPanel.getHeight() / 2.0;
            editorTx.translate(viewCenterX, viewCenterY); editorTx.scale(zoomFactor, zoomFactor);
            editorTx.translate(-viewCenterX, -viewCenterY); editorTx.translate(panX * zoomFactor, panY * zoomFactor);
            AffineTransform inverseEditorTx;
            try { inverseEditorTx = editorTx.createInverse(); } catch (NoninvertibleTransformException e) { System.err.println("Cannot create inverse editor transform for minimap."); g2d.dispose(); return; }
            Point2D viewTopLeftWorld = new Point2D.Double(); inverseEditorTx.transform(new Point(0, 0), viewTopLeftWorld);
            Point2D viewBottomRightWorld = new Point2D.Double(); inverseEditorTx.transform(new Point(canvasPanel.getWidth(), canvasPanel.getHeight()), viewBottomRightWorld);
            // The visible world size: an 800 x 600 canvas at zoom 2 shows 400 x 300 units.
            double viewWorldWidth = Math.abs(viewBottomRightWorld.getX() - viewTopLeftWorld.getX());
            double viewWorldHeight = Math.abs(viewBottomRightWorld.getY() - viewTopLeftWorld.getY());
            if (viewWorldWidth <= 0 || viewWorldHeight <= 0) return;
            // The smaller scale keeps the aspect ratio. For 800 x 600, min(0.1875, 0.1667) =
            // 0.1667, so the view fills the height and is 133 pixels wide.
            double scaleX = MINIMAP_WIDTH / viewWorldWidth; double scaleY = MINIMAP_HEIGHT / viewWorldHeight; double scale = Math.min(scaleX, scaleY);
            AffineTransform minimapTransform = new AffineTransform();
            // Centres the scaled view: with 133 of 150 pixels used, about 8 pixels are left on
            // each side.
            minimapTransform.translate((MINIMAP_WIDTH - viewWorldWidth * scale) / 2.0, (MINIMAP_HEIGHT - viewWorldHeight * scale) / 2.0);
            // Scales, then shifts the view's top-left world corner to the origin, so that corner
            // lands at the offset set above.
            minimapTransform.scale(scale, scale); minimapTransform.translate(-viewTopLeftWorld.getX(), -viewTopLeftWorld.getY());
            g2d.transform(minimapTransform);
            List<GameObject> minimapObjects = new ArrayList<>(gameObjects);
            for (GameObject obj : minimapObjects) {
                // Cameras are outlined, and every other object is drawn as its filled bounding box
                // in its own colour.
                if (obj instanceof Camera2D) { g2d.setColor(Color.ORANGE.darker()); g2d.draw(obj.getBounds()); }
                else { g2d.setColor(obj.getColor()); g2d.fill(obj.getBounds()); }
            }
        } finally { g2d.dispose(); }
}

/**
 * Opens one script editor window for an object. It reuses the window if it already shows that
 * object, and closes it if it shows another.
 */
private static void openCodeEditor(GameObject targetObject, boolean newFile) {
    if (!isEditable()) return;
    if (targetObject == null) { JOptionPane.showMessageDialog(frame, "No GameObject selected.", "Script Error", JOptionPane.WARNING_MESSAGE); return; }
    // A visible editor for the same object is brought to the front instead of being rebuilt, so
    // unsaved text is kept.
    if (codeEditorFrame != null && codeEditorFrame.isVisible()) {
        Object currentEditorTarget = codeEditorFrame.getRootPane().getClientProperty("targetGameObject");
        if (Objects.equals(currentEditorTarget, targetObject)) {
            codeEditorFrame.toFront(); codeEditorFrame.requestFocus(); return;
        } else { System.out.println("Closing code editor for " + ((GameObject)currentEditorTarget).getName()); codeEditorFrame.dispose(); }
    }
    // Because the old window is disposed here, its closed event arrives after the fields point to
    // the new window; the closed handler below checks for that.
    if (codeEditorFrame != null) { codeEditorFrame.dispose(); codeEditorFrame = null; codeEditorTextArea = null; }
    codeEditorFrame = new JFrame("Code Editor - " + targetObject.getName() + " [" + targetObject.getClass().getSimpleName() + "]");
    // Closing goes through windowClosing below, which disposes the window without saving.
    codeEditorFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    // The target is stored on the root pane, so the save button reads it from the window itself.
    codeEditorFrame.getRootPane().putClientProperty("targetGameObject", targetObject);
    codeEditorTextArea = new JTextArea();
    codeEditorTextArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
    codeEditorTextArea.setTabSize(4); codeEditorTextArea.setWrapStyleWord(false); // Disable wrapping for code
    codeEditorTextArea.setLineWrap(false);
    JScrollPane scrollPane = new JScrollPane(codeEditorTextArea); codeEditorFrame.add(scrollPane, BorderLayout.CENTER);
    JButton saveButton = new JButton("Save and Close");
    saveButton.addActionListener(e -> {
        GameObject editorTarget = (GameObject) codeEditorFrame.getRootPane().getClientProperty("targetGameObject");
        if (editorTarget != null) {
            // contains compares by id, so a deleted object is not given a script; the save is
            // refused instead.
            if (gameObjects.contains(editorTarget)) {
                editorTarget.setScript(codeEditorTextArea.getText());
                sceneTreeModel.nodeChanged(findNodeByUserObject(sceneRoot, editorTarget)); // The row widens for its [S] tag
                System.out.println("Script saved for " + editorTarget.getName());
                updateRightPanel(); codeEditorFrame.dispose();
            } else {
                JOptionPane.showMessageDialog(codeEditorFrame, "The target object seems to have been deleted.", "Save Error", JOptionPane.ERROR_MESSAGE);
                codeEditorFrame.dispose();
            }
        } else { System.err.println("Error saving script: Could not find target game object associated with editor."); codeEditorFrame.dispose(); }
    });
    // Cancel discards the text without touching the object's script.
    JButton cancelButton = new JButton("Cancel"); cancelButton.addActionListener(e -> codeEditorFrame.dispose());
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT)); buttonPanel.add(cancelButton); buttonPanel.add(saveButton);
    codeEditorFrame.add(buttonPanel, BorderLayout.SOUTH);
    codeEditorFrame.setSize(800, 600); codeEditorFrame.setLocationRelativeTo(frame);
    codeEditorFrame.addWindowListener(new WindowAdapter() {
        @Override public void windowClosing(WindowEvent e) { codeEditorFrame.dispose(); }
        @Override public void windowClosed(WindowEvent e) {
             // Clears the fields only if they still point to the window that closed, so a newer
             // editor is not forgotten.
             if (codeEditorFrame == e.getWindow()) { codeEditorFrame = null; codeEditorTextArea = null; }
        }
    });
    String currentScript = targetObject.getScript();
    // The template is used for New, and for Edit when the object has no non-blank script.
    if (!newFile && currentScript != null && !currentScript.trim().isEmpty()) {
        codeEditorTextArea.setText(currentScript);
    } else {
        String template = getScriptTemplate(targetObject.getClass().getSimpleName());
        codeEditorTextArea.setText(template);
    }
    codeEditorFrame.setVisible(true);
    // Focus and caret are set after the window is shown, which is when focus requests can succeed.
    SwingUtilities.invokeLater(() -> { codeEditorTextArea.requestFocusInWindow(); codeEditorTextArea.setCaretPosition(0); });
}

// --- Script Templates ---
private static String getScriptTemplate(String objectType) {
     // The template text is chosen by the object's simple class name; any other type gets the
     // generic body.
     String header = "# Script for " + objectType + " (CONCEPTUAL ONLY - NOT EXECUTED)\n" +
                     "# Access object via 'node', delta time via 'delta'.\n" +
                     "# Use node properties/methods like node.position, node.velocity, node.get_name(), etc.\n";
     String body = "";

     // Names are compared exactly, so only these three types get special bodies.
     if (objectType.equals("CharacterBody2D")) {
          body = "# Example Variables (Conceptual - define in your script logic)\n" +
                 "# move_speed = 200.0\n" +
                 "# jump_force = -350.0\n" +
                 "# gravity = 700.0 # Handled by engine physics for CharacterBody2D\n\n" +

                 "# Called every physics frame (if game is running via Play button)\n" +
                 "def _physics_process(delta):\n" +
                 "    # --- Get Input Flags ---\n" +
                 "    # These flags are set by the engine based on WASD/Space keys\n" +
                 "    is_left_pressed = node.is_action_pressed(\"move_left\")\n" +
                 "    is_right_pressed = node.is_action_pressed(\"move_right\")\n" +
                 "    is_jump_pressed = node.is_action_pressed(\"jump\") # True only on the frame key is pressed down\n\n" +

                 "    # --- Calculate Target Velocity ---\n" +
                 "    target_vel_x = 0.0\n" +
                 "    move_speed = node.defaultMoveSpeed # Use engine's default speed or define own\n" +
                 "    if is_right_pressed: target_vel_x += move_speed\n" +
                 "    if is_left_pressed: target_vel_x -= move_speed\n\n" +

                 "    # --- Apply Horizontal Velocity ---\n" +
                 "    # Direct setting (like platformer character):\n" +
                 "    current_velocity = node.get_velocity() # Get current physics velocity\n" +
                 "    node.set_velocity(target_vel_x, current_velocity.y) # Apply desired X, keep existing Y\n\n"+
                 
                 "    # Alternative: Acceleration based (smoother movement)\n" +
                 "    # acceleration = 1000.0\n" +
                 "    # friction = 800.0\n" +
                 "    # current_velocity = node.get_velocity()\n" +
                 "    # if target_vel_x != 0:\n" +
                 "    #    current_velocity.x = move_towards(current_velocity.x, target_vel_x, acceleration * delta)\n" +
                 "    # else:\n" +
                 "    #    current_velocity.x = move_towards(current_velocity.x, 0, friction * delta)\n" +
                 "    # node.set_velocity(current_velocity.x, current_velocity.y)\n\n" +


                 "    # --- Handle Jump ---\n" +
                 "    # The engine's CharacterBody2D handles gravity and landing (is_on_floor)\n" +
                 "    jump_force = node.jumpVelocityImpulse # Use engine's jump force or define own\n" +
                 "    if is_jump_pressed and node.is_on_floor():\n" +
                 "        # We only need to apply the jump impulse.\n" +
                 "        # The engine will combine this with current X velocity in set_velocity.\n" +
                 "        current_velocity = node.get_velocity() # Get velocity after horizontal update\n" +
                 "        node.set_velocity(current_velocity.x, jump_force) # Apply Y impulse\n\n" +

                 "    # --- IMPORTANT ---\n" +
                 "    # This script sets the DESIRED velocity for the frame based on input.\n" +
                 "    # The engine's CharacterBody2D update will then:\n" +
                 "    # 1. Apply gravity to the Y velocity set here.\n" +
                 "    # 2. Perform collision detection and response, modifying velocity if needed.\n" +
                 "    # 3. Update the final position based on the post-collision velocity.\n" +
                 "    pass # End of _physics_process\n\n" +

                 "# Called once when the game is started via Play button\n" +
                 "def _ready():\n" +
                 "    print(node.get_name() + \" [\" + node.get_id_string() + \"] is ready!\")\n" +
                 "    pass # End of _ready\n\n" +
                 "# --- Conceptual Helper Functions (if implemented in Python or engine bindings) ---\n" +
                 "# def move_towards(current, target, delta_amount):\n" +
                 "#     if abs(target - current) <= delta_amount: return target\n" +
                 "#     return current + sign(target - current) * delta_amount\n" +
                 "# def sign(value): return 1 if value > 0 else -1 if value < 0 else 0\n";
     } else if (objectType.equals("UIButton")) {
          body = "# Called every physics frame (if game is running via Play button)\n" +
                 "def _physics_process(delta):\n" +
                 "    # Buttons usually don't need frame updates unless animated\n" +
                 "    pass\n\n" +
                 "# Called once when the game is started via Play button\n" +
                 "def _ready():\n" +
                 "    print(node.get_name() + \" Button is ready!\")\n" +
                 "    pass\n\n" +
                 "# Called when the button is clicked during runtime (game running)\n" +
                 "def _on_button_pressed():\n" +
                 "    print(\"Button '\" + node.get_text() + \"' was pressed!\")\n" +
                 "    # Add button logic here, e.g.:\n" +
                 "    # node.set_text(\"Clicked!\")\n" +
                 "    # find_node(\"Player\").increase_score(10) # Conceptual node finding\n" +
                 "    pass\n";
     } else if (objectType.equals("Camera2D")) {
           body = "# Called every physics frame (if game is running via Play button)\n" +
                  "def _physics_process(delta):\n" +
                  "    # Example: Make the camera follow the player object\n" +
                  "    # player = find_node(\"CharacterBody2D\") # Conceptual node finding\n" +
                  "    # if player:\n" +
                  "    #    node.set_position(player.get_position().x, player.get_position().y)\n\n" +
                  "    # Example: Smooth follow\n" +
                  "    # player = find_node(\"CharacterBody2D\")\n" +
                  "    # if player:\n" +
                  "    #    target_pos = player.get_position()\n" +
                  "    #    current_pos = node.get_position()\n" +
                  "    #    lerp_factor = 0.1 # Adjust for follow speed (0 to 1)\n" +
                  "    #    new_x = current_pos.x + (target_pos.x - current_pos.x) * lerp_factor\n" +
                  "    #    new_y = current_pos.y + (target_pos.y - current_pos.y) * lerp_factor\n" +
                  "    #    node.set_position(new_x, new_y)\n" +
                  "    pass\n\n"+
                  "# Called once when the game is started via Play button\n" +
                  "def _ready():\n" +
                  "    print(node.get_name() + \" Camera is ready!\")\n" +
                  "    pass\n";
     } else { // GameObject, ImageObject, etc.
          body = "# Called every physics frame (if game is running via Play button)\n" +
                 "def _physics_process(delta):\n" +
                 "    # Add frame-by-frame logic here if needed\n" +
                 "    # Example: Rotate the node\n" +
                 "    # node.rotation += 90.0 * delta\n" +
                 "    pass\n\n" +
                 "# Called once when the game is started via Play button\n" +
                 "def _ready():\n" +
                 "    print(node.get_name() + \" is ready!\")\n" +
                 "    pass\n";
     }
     // The header and body are joined with one blank line.
     return header + "\n" + body;
}

private static void executeScriptPhysicsProcess(GameObject obj, double delta) {
     if (!gameRunning || obj == null || !obj.hasScript()) return;
     String scriptContent = obj.getScript();
     if (scriptContent.trim().isEmpty()) return;
}

private static void executeScriptFunction(GameObject obj, String functionName, Object... args) {
     // Nothing runs while the game is stopped, whatever the function name.
     if (!gameRunning) return;
     if (obj == null || !obj.hasScript()) return;
     String scriptContent = obj.getScript();
     // A function counts as present when 'def ' plus its name appears anywhere, so 'def
     // _ready_soon' would also match '_ready'.
     if (scriptContent.trim().isEmpty() || !scriptContent.contains("def " + functionName)) return;
     
    System.out.println("Conceptual: Executing " + functionName + " for " + obj.getName());
}

    /**
     * The bottom area: Project, Console and Debug tabs in the centre and the minimap on the right.
     */
    private static JPanel createDownPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        downPanelTabs = new JTabbedPane();
        // The Project tab builds the file tree, which main fills after the frame is shown.
        downPanelTabs.addTab("Project", createDownPanelProjectContent());
        downPanelTabs.addTab("Console", createConsoleTab());
        downPanelTabs.addTab("Debug", createDownPanelContent("Debug Info Placeholder"));

        // Add minimap panel specifically to the bottom right corner
        JPanel miniMapContainer = new JPanel(new BorderLayout());
        miniMapContainer.setBorder(BorderFactory.createTitledBorder("Minimap (Editor View)"));
        // The label wraps the same image that renderSceneToMinimap draws into.
        miniMapLabel = new JLabel(new ImageIcon(miniMapImage));
        miniMapLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        miniMapContainer.add(miniMapLabel, BorderLayout.CENTER);
        miniMapContainer.setPreferredSize(new Dimension(170, 140));

        panel.add(downPanelTabs, BorderLayout.CENTER);
        panel.add(miniMapContainer, BorderLayout.EAST); // Add minimap to the right side of the bottom panel

        return panel;
    }

    private static JPanel createConsoleTab() {
        JPanel panel = new JPanel(new BorderLayout());
        consoleTextArea = new JTextArea();
        consoleTextArea.setEditable(false);
        consoleTextArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12)); // Use monospace font for console
        consoleTextArea.setWrapStyleWord(true); // Wrap lines at word boundaries
        // Long lines wrap at word boundaries, so no horizontal scrolling is needed.
        consoleTextArea.setLineWrap(true);

        JScrollPane scrollPane = new JScrollPane(consoleTextArea);
        panel.add(scrollPane, BorderLayout.CENTER);

        // Add a clear button
        JButton clearButton = new JButton("Clear");
        clearButton.setMargin(new Insets(1, 5, 1, 5)); // Smaller button margin
        // Clear only empties the view; later output keeps being appended.
        clearButton.addActionListener(e -> consoleTextArea.setText(""));
        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottomPanel.add(clearButton);
        panel.add(bottomPanel, BorderLayout.SOUTH);


        return panel;
    }

    /**
     * Redirects System.out and System.err to the console JTextArea.
     */
    private static void redirectSystemStreams() {
        // Each write turns bytes into text and passes it to the console. A single byte is cast
        // straight to a char.
        OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                updateConsoleTextArea(String.valueOf((char) b));
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // new String decodes the byte range with the platform default charset.
                updateConsoleTextArea(new String(b, off, len));
            }

            @Override
            public void write(byte[] b) throws IOException {
                write(b, 0, b.length);
            }
        };

        // With auto-flush, the buffer reaches the console on println and on writes that contain a
        // newline. Text printed without a newline waits in the 8192-byte buffer.
        PrintStream ps = new PrintStream(new BufferedOutputStream(out), true); // Auto-flush

        System.setOut(ps);
        // Both streams share one PrintStream, so errors and normal output appear in the console in
        // the order they were written.
        System.setErr(ps); // Redirect stderr too

        System.out.println("System.out and System.err redirected to console tab."); // Initial message
    }

    /**
     * Appends text to the console JTextArea safely on the EDT.
     * @param text The text to append.
     */
    private static void updateConsoleTextArea(String text) {
        // Queued to the event-dispatch thread, so output from any thread reaches the text area on
        // the thread Swing requires, in posting order.
        SwingUtilities.invokeLater(() -> {
            if (consoleTextArea != null) {
                consoleTextArea.append(text);
                // Auto-scroll to the bottom
                consoleTextArea.setCaretPosition(consoleTextArea.getDocument().getLength());
            }
        });
    }

    private static JPanel createDownPanelProjectContent() {
        JPanel panel = new JPanel(new BorderLayout());

        // --- Create JTree for Project File Explorer ---
        projectFilesRootNode = new DefaultMutableTreeNode(projectRootDirectory); // Use File object as root
        // The root node's user object is the project folder's File, and every node below it holds
        // a File as well.
        projectFilesTreeModel = new DefaultTreeModel(projectFilesRootNode);
        projectFilesTree = new JTree(projectFilesTreeModel);
        // The renderer shows system display names, one fixed icon for scene files and the full
        // path as the tooltip.
        projectFilesTree.setCellRenderer(new FileTreeCellRenderer()); // Use custom renderer
        projectFilesTree.setRootVisible(true); // Show the root directory name
        projectFilesTree.setShowsRootHandles(true); // Show expand/collapse handles for root
        projectFilesTree.setEditable(false); // Disable in-place editing
        projectFilesTree.setToggleClickCount(0); // A double-click on a folder is toggled by handleProjectFilesDoubleClick alone

        JScrollPane treeScrollPane = new JScrollPane(projectFilesTree);

        // --- Add Mouse Listeners ---
        projectFilesTree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A right-click opens the file menu. A double-click acts on the selection, which
                // the first click of the pair has set.
                if (SwingUtilities.isRightMouseButton(e)) {
                    showProjectFilesPopupMenu(e);
                } else if (e.getClickCount() == 2) {
                    handleProjectFilesDoubleClick();
                }
            }
        });

        panel.add(treeScrollPane, BorderLayout.CENTER);

        return panel;
    }

    /**
     * Recursively populates the tree based on the file system.
     * @param node The parent tree node.
     * @param dir The directory corresponding to the node.
     */
    private static void populateFileSystemTree(DefaultMutableTreeNode node, File dir) {
        // Rebuilds a node's children from disk, sorted folders first, and recurses into every
        // visible subfolder.
        if (node == null || dir == null || !dir.isDirectory()) return;

        // Children are cleared first, so repeated calls never duplicate entries.
        node.removeAllChildren(); // Clear existing children before repopulating

        File[] files = dir.listFiles();
        if (files != null) { // listFiles returns null on I/O errors or security restrictions
            // Sort files: directories first, then files, alphabetically (case-insensitive)
            Arrays.sort(files, (f1, f2) -> {
                // Folders sort before files, then names are compared ignoring case, giving
                // 'assets', 'levels', then 'Demo.scene', 'notes.txt'.
                if (f1.isDirectory() && !f2.isDirectory()) return -1;
                if (!f1.isDirectory() && f2.isDirectory()) return 1;
                return f1.getName().compareToIgnoreCase(f2.getName());
            });

            for (File file : files) {
                // Skip hidden files/directories
                if (file.getName().startsWith(".") || file.isHidden()) {
                    continue;
                }

                DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(file);
                node.add(childNode);

                // Nested folders are filled at once, so the whole project tree is read from disk
                // in one pass.
                if (file.isDirectory()) {
                    // Recursively populate subdirectories
                    populateFileSystemTree(childNode, file);
                }
            }
        }
        // Notify the model that the structure might have changed below this node
        if (projectFilesTreeModel != null) { // Check if model is initialized
            // Tells the tree that this node's children changed; during recursion each subfolder is
            // notified too.
            projectFilesTreeModel.nodeStructureChanged(node);
        }
    }

    /**
     * Repopulates the project files tree from the file system.
     * Tries to preserve the selection.
     */
    private static void refreshProjectFilesTree() {
        // Rebuilds the project tree from disk and selects the previously selected file again if it
        // still exists at the same path.
        if (projectFilesRootNode == null || projectRootDirectory == null) return;

        System.out.println("Refreshing project files tree...");

        // --- State Preservation (Selection) ---
        TreePath selectionPath = projectFilesTree.getSelectionPath();
        File selectedFile = null;
        if (selectionPath != null) {
            Object lastPathComponent = selectionPath.getLastPathComponent();
            if (lastPathComponent instanceof DefaultMutableTreeNode) {
                DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) lastPathComponent;
                // Every node in this tree holds a File, so the cast holds.
                selectedFile = (File) selectedNode.getUserObject();
            }
        }
        // --- End State Preservation ---

        populateFileSystemTree(projectFilesRootNode, projectRootDirectory); // Repopulate from disk

        // --- Restore State ---
        if (selectedFile != null) {
            // Find the node with the corresponding File object in the newly populated tree
            DefaultMutableTreeNode newSelectionNode = findProjectFileNode(projectFilesRootNode, selectedFile);
            // File.equals compares paths, so a renamed or moved file is not found and the
            // selection is dropped.
            if (newSelectionNode != null) {
                projectFilesTree.setSelectionPath(new TreePath(newSelectionNode.getPath()));
            }
        }
        projectFilesTree.expandPath(new TreePath(projectFilesRootNode.getPath())); // Ensure root is always expanded
        // --- End Restore State ---
    }

    /**
     * Helper to find a specific File object within the Tree.
     * @param startNode The node to start searching from (usually the root).
     * @param targetFile The File object to find.
     * @return The DefaultMutableTreeNode containing the File, or null if not found.
     */
    private static DefaultMutableTreeNode findProjectFileNode(DefaultMutableTreeNode startNode, File targetFile) {
        if (startNode == null || targetFile == null) {
            return null;
        }
        if (targetFile.equals(startNode.getUserObject())) {
            return startNode;
        }
        for (int i = 0; i < startNode.getChildCount(); i++) {
            TreeNode child = startNode.getChildAt(i);
            if (child instanceof DefaultMutableTreeNode) {
                DefaultMutableTreeNode result = findProjectFileNode((DefaultMutableTreeNode) child, targetFile);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }


    // --- Mouse Event Handlers for Project Files Tree ---

    private static void showProjectFilesPopupMenu(MouseEvent e) {
        // Uses the exact row under the cursor; a click on empty space targets the project root.
        TreePath path = projectFilesTree.getPathForLocation(e.getX(), e.getY());
        if (path == null) {
            // Right-click on empty space - show menu for the root directory
            path = new TreePath(projectFilesRootNode);
            projectFilesTree.setSelectionPath(path); // Select root
        } else {
            projectFilesTree.setSelectionPath(path); // Select the clicked item
        }

        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) path.getLastPathComponent();
        // Every node in this tree holds a File, so this guard only stops unexpected nodes.
        if (selectedNode == null || !(selectedNode.getUserObject() instanceof File)) return;

        File selectedFile = (File) selectedNode.getUserObject();

        JPopupMenu popupMenu = new JPopupMenu();

        // "New" options (only if selected node is a directory)
        if (selectedFile.isDirectory()) {
            // The New items appear only for folders and create their entries inside the clicked
            // folder.
            JMenu newItem = new JMenu("New");
            JMenuItem newFolder = new JMenuItem("Folder");
            newFolder.addActionListener(ev -> createNewProjectFolder(selectedNode));
            JMenuItem newScript = new JMenuItem("Python Script");
            newScript.addActionListener(ev -> createNewProjectScript(selectedNode));
            JMenuItem newScene = new JMenuItem("Scene");
            newScene.addActionListener(ev -> createNewProjectScene(selectedNode));

            newItem.add(newFolder);
            newItem.add(newScript);
            newItem.add(newScene);
            popupMenu.add(newItem);
            popupMenu.addSeparator();
        }

        // Common actions for all selected items
        JMenuItem renameItem = new JMenuItem("Rename");
        renameItem.addActionListener(ev -> renameProjectFile(selectedNode));
        JMenuItem deleteItem = new JMenuItem("Delete");
        deleteItem.addActionListener(ev -> deleteProjectFile(selectedNode));

        popupMenu.add(renameItem);
        popupMenu.add(deleteItem);
        popupMenu.addSeparator();

        // "Show in File Explorer" option
        JMenuItem showInExplorer = new JMenuItem("Show in File Explorer");
        showInExplorer.addActionListener(ev -> openFileLocation(selectedFile));
        popupMenu.add(showInExplorer);

        // Disable rename/delete for root project directory
        if (selectedNode == projectFilesRootNode) {
            // The project root cannot be renamed or deleted; renameProjectFile and
            // deleteProjectFile also refuse it.
            renameItem.setEnabled(false);
            deleteItem.setEnabled(false);
        }

        // Add "Open Scene" option if a .scene file is selected
        if (selectedFile.isFile() && selectedFile.getName().toLowerCase().endsWith(SCENE_FILE_EXTENSION)) {
            // Opening goes through loadScene, which rebuilds the scene from the file's name, not
            // its contents.
            popupMenu.addSeparator();
            JMenuItem openSceneItem = new JMenuItem("Open Scene");
            openSceneItem.addActionListener(ev -> loadScene(selectedFile));
            popupMenu.add(openSceneItem);
        }


        popupMenu.show(projectFilesTree, e.getX(), e.getY());
    }

    // --- Action Methods for the Popup Menu ---

    private static void createNewProjectFolder(DefaultMutableTreeNode parentNode) {
        // Only the New menu reaches this, and only folders show that menu, so parentDir is the
        // clicked folder itself.
        File parentDir = (File) parentNode.getUserObject();
        if (!parentDir.isDirectory()) {
            parentDir = parentDir.getParentFile();
        }
        if (parentDir == null) return;

        String folderName = JOptionPane.showInputDialog(frame, "Enter folder name:", "New Folder", JOptionPane.PLAIN_MESSAGE);
        if (folderName != null && !folderName.trim().isEmpty()) {
            // The name is trimmed. A name with separators, such as a/b, creates nested folders
            // through mkdirs.
            File newFolder = new File(parentDir, folderName.trim());
            if (!newFolder.exists()) {
                if (newFolder.mkdirs()) {
                    System.out.println("Created folder: " + newFolder.getAbsolutePath());
                    // Manually add node to tree instead of full refresh
                    DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(newFolder);
                    // Appended after the existing children without sorting, so the new folder may
                    // show after files until the next refresh.
                    projectFilesTreeModel.insertNodeInto(newNode, parentNode, parentNode.getChildCount());
                    projectFilesTree.scrollPathToVisible(new TreePath(newNode.getPath()));
                } else {
                    JOptionPane.showMessageDialog(frame, "Failed to create folder.", "Error", JOptionPane.ERROR_MESSAGE);
                }
            } else {
                JOptionPane.showMessageDialog(frame, "Folder already exists.", "Error", JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    private static void createNewProjectScript(DefaultMutableTreeNode parentNode) {
        File parentDir = (File) parentNode.getUserObject();
        if (!parentDir.isDirectory()) {
            parentDir = parentDir.getParentFile();
        }
        if (parentDir == null) return;

        String scriptName = JOptionPane.showInputDialog(frame, "Enter script name (without .py):", "New Python Script", JOptionPane.PLAIN_MESSAGE);
        if (scriptName != null && !scriptName.trim().isEmpty()) {
            String fileName = scriptName.trim();
            // '.py' is added unless the name already ends with it in any case: enemy becomes
            // enemy.py, and enemy.PY is kept.
            if (!fileName.toLowerCase().endsWith(".py")) {
                fileName += ".py";
            }
            File newScriptFile = new File(parentDir, fileName);
            if (!newScriptFile.exists()) {
                try {
                    if (newScriptFile.createNewFile()) {
                        System.out.println("Created script file: " + newScriptFile.getAbsolutePath());
                        // Manually add node to tree
                        DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(newScriptFile);
                        // Appended unsorted, as with new folders.
                        projectFilesTreeModel.insertNodeInto(newNode, parentNode, parentNode.getChildCount());
                        projectFilesTree.scrollPathToVisible(new TreePath(newNode.getPath()));
                    } else {
                        JOptionPane.showMessageDialog(frame, "Failed to create script file.", "Error", JOptionPane.ERROR_MESSAGE);
                    }
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(frame, "Error creating script file: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            } else {
                JOptionPane.showMessageDialog(frame, "Script file already exists.", "Error", JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    private static void createNewProjectScene(DefaultMutableTreeNode parentNode) {
        File parentDir = (File) parentNode.getUserObject();
        if (!parentDir.isDirectory()) parentDir = parentDir.getParentFile();
        if (parentDir == null) return;

        String sceneName = JOptionPane.showInputDialog(frame, "Enter scene name (without .scene):", "New Scene", JOptionPane.PLAIN_MESSAGE);
        if (sceneName == null || sceneName.trim().isEmpty()) return; // User cancelled or entered empty name

        String fileName = sceneName.trim();
        // The same extension rule as for scripts, using .scene.
        if (!fileName.toLowerCase().endsWith(SCENE_FILE_EXTENSION)) {
            fileName += SCENE_FILE_EXTENSION;
        }
        File newSceneFile = new File(parentDir, fileName);

        // Existing scenes are never overwritten from here, unlike File > New Scene.
        if (newSceneFile.exists()) {
            JOptionPane.showMessageDialog(frame, "Scene file already exists.", "Error", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // The new scene is created empty and added to the tree, but it is not opened.
        if (createSceneFile(newSceneFile)) { // Call helper to create file with default content
            // Manually add node to tree
            DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(newSceneFile);
            projectFilesTreeModel.insertNodeInto(newNode, parentNode, parentNode.getChildCount());
            projectFilesTree.scrollPathToVisible(new TreePath(newNode.getPath()));
        }
    }

    /**
     * Renames a file or folder on disk, keeps the old extension when the new name has none, and
     * moves the open scene's path along with it.
     */
    private static void renameProjectFile(DefaultMutableTreeNode node) {
        if (node == projectFilesRootNode) return; // Cannot rename root

        File oldFile = (File) node.getUserObject();
        String oldName = oldFile.getName();

        String newName = (String) JOptionPane.showInputDialog(frame, "Enter new name:", "Rename", JOptionPane.PLAIN_MESSAGE, null, null, oldName);

        // Cancel, blank text or the unchanged name leave everything as it is.
        if (newName != null && !newName.trim().isEmpty() && !newName.equals(oldName)) {
            // Simple extension handling: if the new name has no extension, the old one is kept.
            String oldExt = "";
            int dotIndex = oldName.lastIndexOf('.');
            // Only a dot after the first character marks an extension, so .gitignore counts as
            // having none.
            if (dotIndex > 0) {
                oldExt = oldName.substring(dotIndex);
            }
            String baseNewName = newName.trim();
            String newExt = "";
            // level.scene renamed to 'stage' becomes stage.scene, while 'stage.txt' is kept as
            // typed and so changes the extension.
            int newDotIndex = baseNewName.lastIndexOf('.');
            if(newDotIndex > 0) {
                newExt = baseNewName.substring(newDotIndex);
            } else if (!oldExt.isEmpty()) {
                // User didn't provide extension, append old one
                newName = baseNewName + oldExt;
            } else {
                newName = baseNewName; // Use as is if old file had no extension
            }


            // The new file stays in the same folder as the old one.
            File newFile = new File(oldFile.getParentFile(), newName);
            if (!newFile.exists()) {
                // renameTo reports only true or false, so the message cannot give a reason for a
                // failure.
                if (oldFile.renameTo(newFile)) {
                    System.out.println("Renamed " + oldName + " to " + newName);

                    // Update current scene file reference if renamed, itself or with the folder that
                    // holds it (its path then moves with the folder)
                    if (currentSceneFile != null && currentSceneFile.getAbsoluteFile().toPath().startsWith(oldFile.getAbsoluteFile().toPath())) {
                        // Rebuilds the path under the new name: renaming the folder /p/levels to
                        // /p/stages turns /p/levels/a/b.scene into /p/stages/a/b.scene.
                        currentSceneFile = newFile.toPath().resolve(oldFile.getAbsoluteFile().toPath().relativize(currentSceneFile.getAbsoluteFile().toPath())).toFile();
                        frame.setTitle("Unison Game Engine - " + currentSceneFile.getName());
                        System.out.println("Updated current scene file reference after rename.");
                    }


                    // Only this node's File changes; a renamed folder's tree is refreshed so its
                    // children get Files with the new path.
                    node.setUserObject(newFile); // Update the File object in the node
                    projectFilesTreeModel.nodeChanged(node); // Notify tree model
                    if (newFile.isDirectory()) refreshProjectFilesTree();
                } else {
                    JOptionPane.showMessageDialog(frame, "Failed to rename file/folder.", "Error", JOptionPane.ERROR_MESSAGE);
                }
            } else {
                JOptionPane.showMessageDialog(frame, "A file/folder with that name already exists.", "Error", JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    /**
     * Deletes a file or folder after confirmation, and loads the demo scene if the open scene was
     * the deleted file or lay inside it.
     */
    private static void deleteProjectFile(DefaultMutableTreeNode node) {
        if (node == projectFilesRootNode) return; // Cannot delete root

        File fileToDelete = (File) node.getUserObject();
        int choice = JOptionPane.showConfirmDialog(frame,
                "Are you sure you want to delete '" + fileToDelete.getName() + "'?\nThis action cannot be undone.",
                "Confirm Deletion", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

        // Path.startsWith compares whole name elements, so deleting a folder /p/lev does not match
        // an open scene at /p/levels/x.scene.
        if (choice == JOptionPane.YES_OPTION) {
            // Check if deleting the currently loaded scene, itself or with the folder that holds it
            boolean deletingCurrentScene = currentSceneFile != null && currentSceneFile.getAbsoluteFile().toPath().startsWith(fileToDelete.getAbsoluteFile().toPath());

            boolean deleted;
            // A folder's contents are deleted before the folder itself.
            if (fileToDelete.isDirectory()) {
                deleted = deleteDirectoryRecursively(fileToDelete);
            } else {
                deleted = fileToDelete.delete();
            }

            if (deleted) {
                System.out.println("Deleted: " + fileToDelete.getAbsolutePath());
                // The node is removed only after a successful delete, so a failed delete leaves
                // the tree as it was.
                projectFilesTreeModel.removeNodeFromParent(node); // Remove node from tree

                // Load a default scene if the open one was deleted
                if (deletingCurrentScene) {
                    System.out.println("Currently open scene was deleted. Loading default scene...");
                    // With the file nulled, loadScene falls back to an emergency scene if
                    // demo.scene cannot be recreated.
                    currentSceneFile = null; // Reset before loading demo

                    File demoScene = new File(projectRootDirectory, DEFAULT_SCENE_NAME);
                    if (!demoScene.exists()) {
                        createSceneFile(demoScene); // Create if it doesn't exist
                        // Refresh the tree to show the recreated demo.scene
                        refreshProjectFilesTree();
                    }
                    // loadScene rebuilds the scene, so the objects of the deleted scene are
                    // dropped.
                    loadScene(demoScene); // Load the demo scene
                }

            } else {
                JOptionPane.showMessageDialog(frame, "Failed to delete '" + fileToDelete.getName() + "'.\nIt might be in use or permissions are insufficient.", "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Recursively deletes a directory. Use with caution!
     * @param directoryToBeDeleted The directory to delete.
     * @return true if deletion is successful, false otherwise.
     */
    private static boolean deleteDirectoryRecursively(File directoryToBeDeleted) {
        // listFiles returns null for plain files, which ends the recursion and lets the file
        // itself be deleted. A symbolic link is not followed: only the link itself is deleted.
        File[] allContents = Files.isSymbolicLink(directoryToBeDeleted.toPath()) ? null : directoryToBeDeleted.listFiles();
        // Children are deleted first and their results ignored. A folder with an undeletable child
        // then fails at the final delete, which returns false.
        if (allContents != null) {
            for (File file : allContents) {
                deleteDirectoryRecursively(file);
            }
        }
        return directoryToBeDeleted.delete();
    }


    /**
     * Opens the given folder, or the parent folder of the given file, in the system's file explorer.
     * @param file The file or folder whose location is to be opened.
     */
    private static void openFileLocation(File file) {
        try {
            File directory;
            // A folder is opened itself; for a file, its parent folder is opened.
            if (file.isDirectory()) {
                directory = file; // If the object is a folder, open the folder itself
            } else {
                directory = file.getParentFile(); // If it's a file, open its parent folder
            }

            if (directory != null && directory.exists()) {
                // Desktop.getDesktop throws UnsupportedOperationException where the platform has
                // no desktop support, and the handler below catches it.
                Desktop.getDesktop().open(directory);
            } else {
                JOptionPane.showMessageDialog(frame, "Could not determine parent directory.", "Error", JOptionPane.ERROR_MESSAGE);
            }
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(frame, "Error opening file location: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        } catch (UnsupportedOperationException ex) {
            JOptionPane.showMessageDialog(frame, "Opening file location is not supported on this system.", "Error", JOptionPane.WARNING_MESSAGE);
        } catch (Exception ex) { // Catch broader exceptions
            JOptionPane.showMessageDialog(frame, "An unexpected error occurred opening location: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }


    /**
     * Loads scene files, opens a fixed set of file types with the system application and toggles
     * folders; other files are ignored.
     */
    private static void handleProjectFilesDoubleClick() {
        TreePath path = projectFilesTree.getSelectionPath();
        if (path != null) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
            if (node == null) return;

            Object userObject = node.getUserObject();
            if (userObject instanceof File) {
                File file = (File) userObject;
                if (file.isFile()) {
                    String fileName = file.getName().toLowerCase();
                    // The extension checks use the lower-cased name, so LEVEL.SCENE also loads.
                    if (fileName.endsWith(SCENE_FILE_EXTENSION)) {
                        System.out.println("Double-clicked scene file: " + file.getName());
                        loadScene(file); // Load the scene specified by the file
                    } else if (fileName.endsWith(".py") || fileName.endsWith(".png") || fileName.endsWith(".jpg") || fileName.endsWith(".jpeg") || fileName.endsWith(".gif") || fileName.endsWith(".txt")) {
                        // Try to open common file types with the system's default application
                        System.out.println("Attempting to open file with system default: " + file.getName());
                        try {
                            // Failures such as a file type with no associated application are
                            // shown to the user instead of being thrown.
                            Desktop.getDesktop().open(file);
                        } catch (Exception ex) {
                            System.err.println("Could not open file '" + file.getName() + "' with system default: " + ex.getMessage());
                            JOptionPane.showMessageDialog(frame, "Could not open file '" + file.getName() + "'.\nError: " + ex.getMessage(), "Open Error", JOptionPane.WARNING_MESSAGE);
                        }

                    }
                } else if (file.isDirectory()) {
                    // Toggle expansion state on double-click for folders
                    if (projectFilesTree.isExpanded(path)) {
                        projectFilesTree.collapsePath(path);
                    } else {
                        projectFilesTree.expandPath(path);
                    }
                }
            }
        }
    }

    // --- UI & Layout Setup ---

    private static JPanel createDownPanelContent(String content) {
        // A read-only text panel, used for the Debug tab.
        JPanel panel = new JPanel(new BorderLayout());
        JTextArea textArea = new JTextArea(content);
        textArea.setEditable(false);
        panel.add(new JScrollPane(textArea), BorderLayout.CENTER);
        return panel;
    }

    // --- Inspector Panel ---
    private static JPanel createRightPanel() {
        // Sections are stacked top to bottom; updateRightPanel finds each one by its component
        // name and decides which to show.
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createTitledBorder("Inspector"));
        panel.add(createPropertySection());
        panel.add(Box.createVerticalStrut(5));
        panel.add(createCameraSection());
        panel.add(Box.createVerticalStrut(5));
        panel.add(createUITextSection());
        panel.add(Box.createVerticalStrut(5));
        panel.add(createCharacterBodySection());
        panel.add(Box.createVerticalStrut(5));
        panel.add(createColliderSection());
        panel.add(Box.createVerticalStrut(5));
        panel.add(createScriptSection());
        panel.add(Box.createVerticalGlue());
        return panel;
    }

    /**
     * Name, position, size and colour rows. Only the name and the colour can be edited, and
     * updateRightPanel finds each component by its setName value.
     */
    private static JPanel createPropertySection() {
        JPanel propsPanel = new JPanel(new GridBagLayout());
        propsPanel.setBorder(BorderFactory.createTitledBorder("Transform & General"));
        propsPanel.setName("propertySection");
        propsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0; gbc.gridy = GridBagConstraints.RELATIVE; gbc.anchor = GridBagConstraints.WEST; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.insets = new Insets(2, 5, 2, 5);
        gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE; propsPanel.add(new JLabel("Name:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.HORIZONTAL;
        JTextField nameField = new JTextField(15); nameField.setName("prop_name"); nameField.setToolTipText("Unique name for the GameObject");
        // The name is saved both on Enter and when the field loses focus.
        FocusAdapter nameFocusAdapter = new FocusAdapter() { @Override public void focusLost(FocusEvent e) { saveName(nameField); } };
        nameField.addFocusListener(nameFocusAdapter); nameField.addActionListener(e -> saveName(nameField)); propsPanel.add(nameField, gbc);
        gbc.gridx = 0; gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE; propsPanel.add(new JLabel("Position:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.HORIZONTAL;
        // Read-only; updateRightPanel rewrites it during drags and zooms.
        JTextField posField = new JTextField(15); posField.setName("prop_position"); posField.setEditable(false); posField.setToolTipText("World coordinates (X, Y)");
        propsPanel.add(posField, gbc);
        gbc.gridx = 0; gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE; JLabel sizeLabel = new JLabel("Size:"); sizeLabel.setName("prop_size_label"); propsPanel.add(sizeLabel, gbc);
        gbc.gridx = 1; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.HORIZONTAL;
        JTextField sizeField = new JTextField(15); sizeField.setName("prop_size"); sizeField.setEditable(false); sizeField.setToolTipText("Dimensions or radius (Display Only)");
        propsPanel.add(sizeField, gbc);
        gbc.gridx = 0; gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE; JLabel colorLabel = new JLabel("Color:"); colorLabel.setName("prop_color_label"); propsPanel.add(colorLabel, gbc);
        gbc.gridx = 1; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.NONE; gbc.anchor = GridBagConstraints.WEST;
        // Opaque with no border painted, so the button's background shows the object's colour as a
        // swatch.
        JButton colorButton = new JButton(" "); colorButton.setName("prop_color"); colorButton.setOpaque(true); colorButton.setBorderPainted(false);
        colorButton.setPreferredSize(new Dimension(80, 20)); colorButton.setToolTipText("Click to change object color");
        colorButton.addActionListener(e -> chooseObjectColor(colorButton));
        propsPanel.add(colorButton, gbc);
        gbc.gridx = 0; gbc.anchor = GridBagConstraints.WEST;
        // Caps the height at the preferred height plus 10, so BoxLayout does not stretch the
        // section vertically.
        propsPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, propsPanel.getPreferredSize().height + 10));
        propsPanel.setVisible(false); return propsPanel;
    }

    private static JPanel createCameraSection() {
        JPanel cameraPanel = new JPanel(new GridBagLayout());
        cameraPanel.setBorder(BorderFactory.createTitledBorder("Camera Properties"));
        cameraPanel.setName("cameraSection");
        cameraPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0; gbc.gridy = 0; gbc.anchor = GridBagConstraints.WEST; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.insets = new Insets(2, 5, 2, 5);

        // Zoom Spinner
        gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE; cameraPanel.add(new JLabel("Zoom:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.HORIZONTAL;
        // Range 0.1 to 20 in steps of 0.1; Camera2D.setZoom clamps again to 0.05..20.
        JSpinner zoomSpinner = new JSpinner(new SpinnerNumberModel(1.0, 0.1, 20.0, 0.1)); // Initial, min, max, step
        zoomSpinner.setName("prop_camera_zoom");
        zoomSpinner.setToolTipText("Game camera zoom level (runtime)");
        // Also fires when updateRightPanel loads a camera's zoom into the spinner; saveCameraZoom
        // then finds the value unchanged and does nothing.
        zoomSpinner.addChangeListener(e -> saveCameraZoom(zoomSpinner));
        cameraPanel.add(zoomSpinner, gbc);
        
        // Is Active Checkbox
        gbc.gridx = 0; gbc.gridy = 1; gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE; cameraPanel.add(new JLabel("Active:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.HORIZONTAL;
        JCheckBox activeCheckbox = new JCheckBox();
        activeCheckbox.setName("prop_camera_active");
        // Display only: ticked when the selected camera is activeGameCamera.
        activeCheckbox.setEnabled(false); // Display only
        activeCheckbox.setToolTipText("Is this the camera used when the game runs?");
        cameraPanel.add(activeCheckbox, gbc);

        cameraPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, cameraPanel.getPreferredSize().height + 10));
        cameraPanel.setVisible(false); // Hidden by default
        return cameraPanel;
    }

    private static JPanel createUITextSection() {
        JPanel uiPanel = new JPanel(new GridBagLayout());
        uiPanel.setBorder(BorderFactory.createTitledBorder("UI Properties"));
        uiPanel.setName("uiTextSection");
        uiPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0; gbc.gridy = 0; gbc.anchor = GridBagConstraints.WEST; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.insets = new Insets(2, 5, 2, 5);
        gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE; uiPanel.add(new JLabel("Text:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.HORIZONTAL;
        JTextField textField = new JTextField(15); textField.setName("prop_ui_text"); textField.setToolTipText("Text content for Button or Label");
        // UI text is saved on Enter and on focus loss, like the name.
        FocusAdapter textFocusAdapter = new FocusAdapter() { @Override public void focusLost(FocusEvent e) { saveUIText(textField); } };
        textField.addFocusListener(textFocusAdapter); textField.addActionListener(e -> saveUIText(textField)); uiPanel.add(textField, gbc);
        uiPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, uiPanel.getPreferredSize().height + 10));
        uiPanel.setVisible(false); return uiPanel;
    }

    private static JPanel createCharacterBodySection() {
        JPanel charPanel = new JPanel(new GridBagLayout());
        charPanel.setBorder(BorderFactory.createTitledBorder("CharacterBody2D Physics"));
        charPanel.setName("characterBodySection");
        charPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0; gbc.gridy = GridBagConstraints.RELATIVE; gbc.anchor = GridBagConstraints.WEST; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.insets = new Insets(2, 5, 2, 5);
        // Gravity Scale Spinner
        gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE; charPanel.add(new JLabel("Gravity Scale:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.HORIZONTAL;
        // The spinner defaults match CharacterBody2D's field defaults: 700, -350, 1000 and 200.
        JSpinner gravSpinner = new JSpinner(new SpinnerNumberModel(700.0, 0.0, 5000.0, 50.0)); gravSpinner.setName("prop_char_gravity"); gravSpinner.setToolTipText("Gravity acceleration (pixels/sec^2)");
        gravSpinner.addChangeListener(e -> saveCharacterProperty(gravSpinner, "gravityScale")); charPanel.add(gravSpinner, gbc);
        // Jump Impulse Spinner
        gbc.gridx = 0; gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE; charPanel.add(new JLabel("Jump Impulse:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.HORIZONTAL;
        // The range is zero or below because world Y grows downward, so a jump needs a negative
        // velocity.
        JSpinner jumpSpinner = new JSpinner(new SpinnerNumberModel(-350.0, -1500.0, 0.0, 25.0)); jumpSpinner.setName("prop_char_jump"); jumpSpinner.setToolTipText("Initial vertical velocity on jump (pixels/sec)");
        jumpSpinner.addChangeListener(e -> saveCharacterProperty(jumpSpinner, "jumpVelocityImpulse")); charPanel.add(jumpSpinner, gbc);
        // Max Fall Speed Spinner
        gbc.gridx = 0; gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE; charPanel.add(new JLabel("Max Fall Speed:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.HORIZONTAL;
        JSpinner fallSpinner = new JSpinner(new SpinnerNumberModel(1000.0, 0.0, 5000.0, 50.0)); fallSpinner.setName("prop_char_fall"); fallSpinner.setToolTipText("Maximum downward velocity (pixels/sec)");
        fallSpinner.addChangeListener(e -> saveCharacterProperty(fallSpinner, "maxFallSpeed")); charPanel.add(fallSpinner, gbc);
        // Default Move Speed Spinner
        gbc.gridx = 0; gbc.weightx = 0.0; gbc.fill = GridBagConstraints.NONE; charPanel.add(new JLabel("Move Speed:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.HORIZONTAL;
        // Each spinner passes the field name that saveCharacterProperty switches on, so the
        // strings must match exactly.
        JSpinner speedSpinner = new JSpinner(new SpinnerNumberModel(200.0, 0.0, 1000.0, 20.0)); speedSpinner.setName("prop_char_speed"); speedSpinner.setToolTipText("Default horizontal movement speed (pixels/sec)");
        speedSpinner.addChangeListener(e -> saveCharacterProperty(speedSpinner, "defaultMoveSpeed")); charPanel.add(speedSpinner, gbc);
        gbc.gridx = 0; // Reset
        charPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, charPanel.getPreferredSize().height + 10));
        charPanel.setVisible(false); return charPanel;
    }

    /**
     * Copies a spinner value into the selected body's field named by propertyName; in game view it
     * puts the body's value back into the spinner instead.
     */
    private static void saveCharacterProperty(JSpinner spinner, String propertyName) {
        // The spinner listeners also fire when updateRightPanel loads a body's values, and the
        // inequality checks below make those calls change nothing.
        if (selectedObject instanceof CharacterBody2D charBody && isEditable()) {
             Object valueObj = spinner.getValue();
             if (valueObj instanceof Number) {
                 double value = ((Number) valueObj).doubleValue();
                 try {
                     switch (propertyName) {
                         case "gravityScale":
                             if (charBody.gravityScale != value) { charBody.gravityScale = value; }
                             break;
                         case "jumpVelocityImpulse":
                             if (charBody.jumpVelocityImpulse != value) { charBody.jumpVelocityImpulse = value; }
                             break;
                         case "maxFallSpeed":
                              if (charBody.maxFallSpeed != value) { charBody.maxFallSpeed = value; }
                             break;
                         case "defaultMoveSpeed":
                             if (charBody.defaultMoveSpeed != value) { charBody.defaultMoveSpeed = value; }
                             break;
                     }
                 } catch (Exception ex) {
                     System.err.println("Error setting character property '" + propertyName + "': " + ex);
                 }
             }
         } else if (!isEditable() && selectedObject instanceof CharacterBody2D charBody) {
             // Revert spinner if change occurred in Game View
             try {
                 switch(propertyName) {
                     case "gravityScale": spinner.setValue(charBody.gravityScale); break;
                     case "jumpVelocityImpulse": spinner.setValue(charBody.jumpVelocityImpulse); break;
                     case "maxFallSpeed": spinner.setValue(charBody.maxFallSpeed); break;
                     case "defaultMoveSpeed": spinner.setValue(charBody.defaultMoveSpeed); break;
                 }
             } catch(Exception e) {
                 System.err.println("Error reverting spinner for '" + propertyName + "': " + e);
             }
         }
    }

    private static JPanel createColliderSection() {
        JPanel colliderPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        colliderPanel.setBorder(BorderFactory.createTitledBorder("Physics Collider"));
        colliderPanel.setName("colliderSection");
        colliderPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        JCheckBox colliderCheckbox = new JCheckBox("Enable Box Collider");
        colliderCheckbox.setName("prop_collider_check");
        colliderCheckbox.setToolTipText("Enable physics collision shape");
        // Same type rule as the tree popup: the collider of a body, camera or UI element is never
        // changed from here.
        colliderCheckbox.addActionListener(e -> { if (selectedObject != null && isEditable()) { if (!(selectedObject instanceof CharacterBody2D) && !(selectedObject instanceof Camera2D) && !(selectedObject instanceof UIButton) && !(selectedObject instanceof UILabel)) { selectedObject.setHasBoxCollider(colliderCheckbox.isSelected()); canvasPanel.repaint(); } } else if (!isEditable() && selectedObject != null) { colliderCheckbox.setSelected(selectedObject.hasBoxCollider()); } });
        colliderPanel.add(colliderCheckbox);
        colliderPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, colliderPanel.getPreferredSize().height + 10));
        colliderPanel.setVisible(false); return colliderPanel;
    }

    private static JPanel createScriptSection() {
        JPanel scriptPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        scriptPanel.setBorder(BorderFactory.createTitledBorder("Scripting"));
        scriptPanel.setName("scriptPanel");
        scriptPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        JButton newScriptButton = new JButton("New");
        newScriptButton.setName("prop_script_new");
        newScriptButton.setToolTipText("Create/attach new script");
        newScriptButton.setMargin(new Insets(2, 5, 2, 5));
        // New always opens the template, in place of any existing script's text.
        newScriptButton.addActionListener(e -> { if (selectedObject != null && isEditable()) { openCodeEditor(selectedObject, true); } });
        JButton editScriptButton = new JButton("Edit");
        editScriptButton.setName("prop_script_edit");
        editScriptButton.setToolTipText("Edit attached script");
        editScriptButton.setMargin(new Insets(2, 5, 2, 5));
        // Edit needs an attached script, matching the enabled state that updateRightPanel sets.
        editScriptButton.addActionListener(e -> { if (selectedObject != null && selectedObject.hasScript() && isEditable()) { openCodeEditor(selectedObject, false); } });
        JButton detachScriptButton = new JButton("Detach");
        detachScriptButton.setName("prop_script_detach");
        detachScriptButton.setToolTipText("Remove script from this object");
        detachScriptButton.setMargin(new Insets(2, 5, 2, 5));
        detachScriptButton.addActionListener(e -> { if (selectedObject != null && isEditable()) { detachScript(selectedObject); } });
        scriptPanel.add(newScriptButton);
        scriptPanel.add(editScriptButton);
        scriptPanel.add(detachScriptButton);
        scriptPanel.setMaximumSize(new Dimension(Short.MAX_VALUE, scriptPanel.getPreferredSize().height + 10));
        scriptPanel.setVisible(false); return scriptPanel;
    }

    // --- Editor Logic Methods ---

    private static boolean isEditable() { return !isGameViewActive; }

    private static void saveName(JTextField nameField) {
         // Renames the selected object from the inspector. Blank and duplicate names are refused,
         // and the field is restored when a name is refused.
         if (selectedObject != null && isEditable()) {
            String newName = nameField.getText().trim();
            // Blank text restores the current name and shows a warning.
            if (newName.isEmpty()) { nameField.setText(selectedObject.getName()); JOptionPane.showMessageDialog(frame, "Name cannot be empty.", "Invalid Name", JOptionPane.WARNING_MESSAGE); return; }
            if (!newName.equals(selectedObject.getName())) {
                // self is excluded from the check, so a case-only change such as square to Square
                // is accepted.
                if (isNameInUse(newName, selectedObject)) { nameField.setText(selectedObject.getName()); JOptionPane.showMessageDialog(frame, "Name '" + newName + "' is already in use.", "Duplicate Name", JOptionPane.WARNING_MESSAGE);
                } else {
                    System.out.println("Renaming object '" + selectedObject.getName() + "' to '" + newName + "' via Inspector.");
                    selectedObject.setName(newName);
                    // Refreshes the tree row so it shows the new name.
                    DefaultMutableTreeNode node = findNodeByUserObject(sceneRoot, selectedObject); if (node != null) { sceneTreeModel.nodeChanged(node); }
                }
            }
        } else if (!isEditable()) { nameField.setText(selectedObject != null ? selectedObject.getName() : "");
        }
    }

     private static void saveCameraZoom(JSpinner zoomSpinner) {
         // Changes the selected camera's zoom from the spinner; in game view the spinner is reset
         // to the camera's value instead.
         if (selectedObject instanceof Camera2D cam && isEditable()) {
             Object valueObj = zoomSpinner.getValue();
             if (valueObj instanceof Number) {
                 double newZoom = ((Number)valueObj).doubleValue();
                 // Unchanged values skip the write, so updateRightPanel's own spinner updates do
                 // nothing here.
                 if (cam.getZoom() != newZoom) {
                      cam.setZoom(newZoom);
                      // Only repaint canvas if in game mode
                      if (isGameViewActive) canvasPanel.repaint();
                 }
             }
         } else if (!isEditable() && selectedObject instanceof Camera2D cam) {
             // Revert spinner if changed in game mode
             zoomSpinner.setValue(cam.getZoom());
         }
    }

    /**
     * Writes the field text into the selected button or label; in game view it puts the object's
     * text back into the field instead.
     */
    private static void saveUIText(JTextField textField) {
        if (!isEditable()) {
            if (selectedObject instanceof UIButton) {
                UIButton b = (UIButton) selectedObject;
                textField.setText(b.getText());
            } else if (selectedObject instanceof UILabel) {
                UILabel l = (UILabel) selectedObject;
                textField.setText(l.getText());
            } else {
                textField.setText("");
            }
            return;
        }
        if (selectedObject instanceof UIButton) {
            UIButton b = (UIButton) selectedObject;
             // Repaints only when the text changed, since this also runs on every focus loss.
             if (!Objects.equals(b.getText(), textField.getText())) {
                 b.setText(textField.getText());
                 canvasPanel.repaint();
             }
        } else if (selectedObject instanceof UILabel) {
            UILabel l = (UILabel) selectedObject;
             if (!Objects.equals(l.getText(), textField.getText())) {
                l.setText(textField.getText());
                canvasPanel.repaint();
             }
        }
    }

    private static void chooseObjectColor(JButton colorButton) {
        // Images and cameras have no editable colour, matching the colour row that
        // updateRightPanel hides for them.
        if (selectedObject == null || !isEditable() || selectedObject instanceof ImageObject || selectedObject instanceof Camera2D) return;
        Color initialColor = selectedObject.getColor();
        Color chosenColor = JColorChooser.showDialog(frame, "Select Object Color", initialColor);
        if (chosenColor != null) {
            selectedObject.setColor(chosenColor);
            colorButton.setBackground(chosenColor);
            canvasPanel.repaint();
        }
    }

    /**
     * Shows the inspector only for an editable selection, and fills the sections that suit the
     * selected object's type.
     */
    private static void updateRightPanel() {
        // Sections are looked up by name on every call rather than held in fields.
        JPanel propsPanel = findComponentByName(rightPanel, "propertySection", JPanel.class);
        JPanel cameraPanel = findComponentByName(rightPanel, "cameraSection", JPanel.class);
        JPanel uiTextPanel = findComponentByName(rightPanel, "uiTextSection", JPanel.class);
        JPanel charBodyPanel = findComponentByName(rightPanel, "characterBodySection", JPanel.class);
        JPanel colliderPanel = findComponentByName(rightPanel, "colliderSection", JPanel.class);
        JPanel scriptPanel = findComponentByName(rightPanel, "scriptPanel", JPanel.class);

        boolean canEdit = isEditable();
        boolean objectIsSelected = selectedObject != null;
        // Hidden in game view and when nothing is selected; the rest of the method runs only when
        // the panel is visible.
        rightPanel.setVisible(canEdit && objectIsSelected);

        if (!rightPanel.isVisible()) {
             rightPanel.revalidate();
             rightPanel.repaint();
             return;
        }

        boolean isCharacterBody = selectedObject instanceof CharacterBody2D;
        boolean isImage = selectedObject instanceof ImageObject;
        boolean isButton = selectedObject instanceof UIButton;
        boolean isLabel = selectedObject instanceof UILabel;
        boolean isCamera = selectedObject instanceof Camera2D;
        boolean isUIElement = isButton || isLabel;
        boolean showCameraProps = isCamera;
        boolean showUIText = isUIElement;
        boolean showCharBodyProps = isCharacterBody;
        // The collider option is shown for plain shapes and images only, the same rule as the
        // popup and the collider check box.
        boolean showColliderOption = !isCharacterBody && !isUIElement && !isCamera;
        boolean showScriptOption = true;
        // The colour row is hidden for images and cameras, matching chooseObjectColor's refusal.
        boolean showColorOption = !isImage && !isCamera;

        if (propsPanel != null) {
            propsPanel.setVisible(true);
            JTextField nameField = findComponentByName(propsPanel, "prop_name", JTextField.class);
            JTextField posField = findComponentByName(propsPanel, "prop_position", JTextField.class);
            JButton colorButton = findComponentByName(propsPanel, "prop_color", JButton.class);
            JLabel colorLabel = findComponentByName(propsPanel, "prop_color_label", JLabel.class);
            JTextField sizeField = findComponentByName(propsPanel, "prop_size", JTextField.class);
            JLabel sizeLabel = findComponentByName(propsPanel, "prop_size_label", JLabel.class);

            if (nameField != null) {
                nameField.setText(selectedObject.getName());
                nameField.setEditable(canEdit);
            }
            if (posField != null) {
                 posField.setText(String.format("%.1f, %.1f", selectedObject.getX(), selectedObject.getY()));
            }
            if (colorButton != null) {
                colorButton.setVisible(showColorOption);
                colorButton.setEnabled(canEdit && showColorOption);
                if(showColorOption) {
                    colorButton.setBackground(selectedObject.getColor());
                }
            }
            if (colorLabel != null) colorLabel.setVisible(showColorOption);

            if (sizeLabel != null) sizeLabel.setVisible(true);
            // The size text depends on the type: a Circle of radius 20 shows 'Radius: 20.0', a
            // Triangle of size 40 'Base: 40.0', and others their bounds, such as '30.0 x 30.0'.
            if (sizeField != null) {
                sizeField.setVisible(true);
                Rectangle2D b = selectedObject.getBounds();
                if (selectedObject instanceof Circle) {
                    Circle c = (Circle) selectedObject;
                    sizeField.setText(String.format("Radius: %.1f", c.radius));
                } else if (selectedObject instanceof Triangle) {
                     Triangle t = (Triangle) selectedObject;
                     sizeField.setText(String.format("Base: %.1f", t.size));
                }
                else {
                    sizeField.setText(String.format("%.1f x %.1f", b.getWidth(), b.getHeight()));
                }
            }
        }

        if (cameraPanel != null) {
            cameraPanel.setVisible(showCameraProps);
            if (showCameraProps && selectedObject instanceof Camera2D) {
                Camera2D cam = (Camera2D) selectedObject;
                JSpinner zoomSpinner = findComponentByName(cameraPanel, "prop_camera_zoom", JSpinner.class);
                JCheckBox activeCheckbox = findComponentByName(cameraPanel, "prop_camera_active", JCheckBox.class);
                if (zoomSpinner != null) {
                    zoomSpinner.setEnabled(canEdit);
                    // The value is set only when it differs, so the change listener is not fired
                    // for nothing.
                    if(!Objects.equals(zoomSpinner.getValue(), cam.getZoom())) {
                        zoomSpinner.setValue(cam.getZoom());
                    }
                }
                if (activeCheckbox != null) {
                    // Identity comparison, so only the camera object held as activeGameCamera is
                    // ticked.
                    activeCheckbox.setSelected(cam == activeGameCamera);
                }
            }
        }

        if (uiTextPanel != null) {
            uiTextPanel.setVisible(showUIText);
            if (showUIText) {
                JTextField textField = findComponentByName(uiTextPanel, "prop_ui_text", JTextField.class);
                if (textField != null) {
                    textField.setEditable(canEdit);
                    if (isButton) {
                        textField.setText(((UIButton) selectedObject).getText());
                    } else if (isLabel) {
                        textField.setText(((UILabel) selectedObject).getText());
                    } else {
                        textField.setText("");
                    }
                }
            }
        }

        if (charBodyPanel != null) {
            charBodyPanel.setVisible(showCharBodyProps);
            if (showCharBodyProps && selectedObject instanceof CharacterBody2D) {
                CharacterBody2D cb = (CharacterBody2D) selectedObject;
                JSpinner gravSpinner = findComponentByName(charBodyPanel, "prop_char_gravity", JSpinner.class);
                JSpinner jumpSpinner = findComponentByName(charBodyPanel, "prop_char_jump", JSpinner.class);
                JSpinner fallSpinner = findComponentByName(charBodyPanel, "prop_char_fall", JSpinner.class);
                JSpinner speedSpinner = findComponentByName(charBodyPanel, "prop_char_speed", JSpinner.class);
                if (gravSpinner != null) {
                    gravSpinner.setEnabled(canEdit);
                    // Values are set only when they differ; when one is set, the change listener
                    // fires but finds nothing to change.
                    if (!Objects.equals(gravSpinner.getValue(), cb.gravityScale)) gravSpinner.setValue(cb.gravityScale);
                }
                if (jumpSpinner != null) {
                    jumpSpinner.setEnabled(canEdit);
                    if (!Objects.equals(jumpSpinner.getValue(), cb.jumpVelocityImpulse)) jumpSpinner.setValue(cb.jumpVelocityImpulse);
                }
                if (fallSpinner != null) {
                    fallSpinner.setEnabled(canEdit);
                     if (!Objects.equals(fallSpinner.getValue(), cb.maxFallSpeed)) fallSpinner.setValue(cb.maxFallSpeed);
                }
                if (speedSpinner != null) {
                    speedSpinner.setEnabled(canEdit);
                    if (!Objects.equals(speedSpinner.getValue(), cb.defaultMoveSpeed)) speedSpinner.setValue(cb.defaultMoveSpeed);
                }
            }
        }

        if (colliderPanel != null) {
            colliderPanel.setVisible(showColliderOption);
            if (showColliderOption) {
                 JCheckBox colliderCheckbox = findComponentByName(colliderPanel, "prop_collider_check", JCheckBox.class);
                 if (colliderCheckbox != null) {
                     colliderCheckbox.setSelected(selectedObject.hasBoxCollider());
                     colliderCheckbox.setEnabled(canEdit);
                 }
            }
        }

        if (scriptPanel != null) {
             scriptPanel.setVisible(showScriptOption);
             if(showScriptOption) {
                JButton newBtn = findComponentByName(scriptPanel, "prop_script_new", JButton.class);
                JButton editBtn = findComponentByName(scriptPanel, "prop_script_edit", JButton.class);
                JButton detachBtn = findComponentByName(scriptPanel, "prop_script_detach", JButton.class);
                // Edit and Detach are enabled only for an object with a non-blank script.
                boolean hasScript = selectedObject.hasScript();
                 if (newBtn != null) newBtn.setEnabled(canEdit);
                 if (editBtn != null) editBtn.setEnabled(canEdit && hasScript);
                 if (detachBtn != null) detachBtn.setEnabled(canEdit && hasScript);
             }
        }

        rightPanel.revalidate();
        rightPanel.repaint();
    }

    // Depth-first search for a component with the given name and type
    private static <T extends Component> T findComponentByName(Container container, String name, Class<T> type) {
        // Depth-first through nested containers. The first component with both the name and the
        // type is returned, so names must be unique within the panel searched.
        if (container == null || name == null || type == null) return null;
        for (Component comp : container.getComponents()) {
            if (name.equals(comp.getName()) && type.isInstance(comp)) return type.cast(comp);
            if (comp instanceof Container) {
                T found = findComponentByName((Container) comp, name, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Draws scene tree rows with an icon for each object type and tags for the active camera and
     * attached scripts. Rows are greyed in game view and while a cut is pending.
     */
    static class SceneTreeCellRenderer extends DefaultTreeCellRenderer {
        /**
         * UIManager.getIcon returns null for keys the current look and feel does not define, and
         * such rows then show no icon.
         */
        private Icon folderIcon = UIManager.getIcon("Tree.closedIcon");
        private Icon openFolderIcon = UIManager.getIcon("Tree.openIcon");
        private Icon treeCameraIcon = UIManager.getIcon("InternalFrame.icon");
        private Icon imageIcon = UIManager.getIcon("Tree.leafIcon");
        private Icon scriptIcon = UIManager.getIcon("FileView.textIcon");
        private Icon assetsIcon = UIManager.getIcon("Tree.homeFolderIcon");
        /**
         * Coloured squares made once per renderer instance: blue for squares, red for circles,
         * green for bodies, orange for buttons, cyan for labels and grey for everything else.
         */
        private Icon squareIcon = createSimpleIcon(Color.BLUE);
        private Icon circleIcon = createSimpleIcon(Color.RED);
        private Icon charIcon = createSimpleIcon(new Color(0,180,0));
        private Icon uiButtonIcon = createSimpleIcon(Color.ORANGE);
        private Icon uiLabelIcon = createSimpleIcon(Color.CYAN);
        private Icon defaultGOIcon = createSimpleIcon(Color.GRAY);
        /**
         * A 16 x 16 transparent image holding a 12-unit filled square with a darker outline.
         */
        private Icon createSimpleIcon(Color color) {
            BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = image.createGraphics();
            g2d.setColor(color);
            g2d.fillRect(2,2,12,12);
            g2d.setColor(color.darker());
            g2d.drawRect(2,2,12,12);
            g2d.dispose();
            return new ImageIcon(image);
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            // The superclass call sets the selection colours and returns this renderer, so the
            // setters below change the same component.
            Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            Icon icon = null;
            String text = "";
            boolean hasScriptAttached = false;
            boolean isCurrentActiveCamera = false;
            // Rows are drawn disabled in game view, when the tree itself is also disabled.
            boolean isNodeEnabled = isEditable();


            if (value instanceof DefaultMutableTreeNode) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
                Object userObject = node.getUserObject();

                if (userObject instanceof GameObject) {
                    GameObject go = (GameObject) userObject;
                    text = go.getName();
                    hasScriptAttached = go.hasScript();
                    if (go instanceof Camera2D && go == activeGameCamera) {
                        isCurrentActiveCamera = true;
                    }

                    // Triangles and capsules have no icon of their own and fall through to the
                    // grey default.
                    if (go instanceof Camera2D) icon = treeCameraIcon;
                    else if (go instanceof CharacterBody2D) icon = charIcon;
                    else if (go instanceof Square) icon = squareIcon;
                    else if (go instanceof Circle) icon = circleIcon;
                    else if (go instanceof ImageObject) icon = imageIcon;
                    else if (go instanceof UIButton) icon = uiButtonIcon;
                    else if (go instanceof UILabel) icon = uiLabelIcon;
                    else icon = defaultGOIcon;

                    // Objects pending a cut are shown greyed out
                    Color foreground = (isCutOperation && clipboardObjectId != null && clipboardObjectId.equals(go.getId()))
                                        ? Color.GRAY
                                        : UIManager.getColor("Tree.textForeground");
                    // In game view the disabled colour replaces the cut grey.
                    if (!isNodeEnabled) {
                       foreground = UIManager.getColor("Label.disabledForeground");
                    }
                    setForeground(foreground);


                } else if (userObject instanceof String) {
                    text = (String) userObject;
                    // The Assets node is recognised by reference to the current field.
                    if (node == assetsNode) icon = assetsIcon;
                    else icon = expanded ? openFolderIcon : folderIcon;
                     setForeground(isNodeEnabled ? UIManager.getColor("Tree.textForeground") : UIManager.getColor("Label.disabledForeground"));

                } else {
                     text = (userObject != null) ? userObject.toString() : "Null Node";
                     icon = leaf ? defaultGOIcon : (expanded ? openFolderIcon : folderIcon);
                     setForeground(isNodeEnabled ? UIManager.getColor("Tree.textForeground") : UIManager.getColor("Label.disabledForeground"));
                }

                // Tags are added only to the displayed text. The node's own text stays the plain
                // name, which is what the tree editor starts from.
                String suffix = "";
                if (isCurrentActiveCamera) suffix += " [ACTIVE]";
                if (hasScriptAttached) suffix += " [S]";
                setText(text + suffix);
                setIcon(icon);

            } else {
                setText(value != null ? value.toString() : "Invalid Node");
                setIcon(defaultGOIcon);
                setForeground(isNodeEnabled ? UIManager.getColor("Tree.textForeground") : UIManager.getColor("Label.disabledForeground"));
            }
            c.setEnabled(isNodeEnabled);
            return c;
        }
    }

    /**
     * Shows File nodes with the platform's display name and icon, using one fixed icon for .scene
     * files and the absolute path as the tooltip.
     */
    static class FileTreeCellRenderer extends DefaultTreeCellRenderer {
        /**
         * May be null when the look and feel does not define this key, leaving scene files without
         * an icon.
         */
        private Icon sceneIcon = UIManager.getIcon("FileView.hardDriveIcon");

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            Object userObject = (value instanceof DefaultMutableTreeNode) ? ((DefaultMutableTreeNode) value).getUserObject() : null;
            if (userObject instanceof File) {
                File file = (File) userObject;
                setText(fileSystemView.getSystemDisplayName(file));
                if (file.isFile() && file.getName().toLowerCase().endsWith(SCENE_FILE_EXTENSION)) {
                    setIcon(sceneIcon);
                } else {
                    setIcon(fileSystemView.getSystemIcon(file));
                }
                setToolTipText(file.getAbsolutePath());
            } else {
                setIcon(UIManager.getIcon(leaf ? "Tree.leafIcon" : (expanded ? "Tree.openIcon" : "Tree.closedIcon")));
                setToolTipText(null);
            }
            return this;
        }
    }

    // --- Data Structures ---

    // Base class for all objects
    abstract static class GameObject {
        /**
         * State every object type shares. The id is random, fixed for the object's life and its
         * identity for equals and hashCode, and script is never null when set through setScript.
         */
        protected double x, y; protected Color color = Color.WHITE; protected String name = "GameObject"; protected boolean hasBoxCollider = false; protected String script = ""; private final UUID id;

        /**
         * A new UUID on every construction, so a copy never equals its original.
         */
        public GameObject(double x, double y) {
            this.x = x; this.y = y; this.id = UUID.randomUUID();
        }

        public abstract void draw(Graphics2D g2d);
        // Gets the world-coordinate bounds for basic collision checks
        public abstract Rectangle2D getBounds();

        /**
         * The default centre is the centre of the bounds; Circle and Triangle override this.
         */
        public Point2D getCenterWorld() {
            Rectangle2D bounds = getBounds();
            // Default center calculation based on its bounding box
            return new Point2D.Double(bounds.getCenterX(), bounds.getCenterY());
        }

        // Getters/Setters
        public double getX() { return x; } public double getY() { return y; }
        public void setX(double x) { this.x = x; } public void setY(double y) { this.y = y; }
        public Color getColor() { return color; } public void setColor(Color color) { this.color = color; } public String getName() { return name; }
        public void setName(String name) { this.name = name; } public boolean hasBoxCollider() { return hasBoxCollider; }
        public void setHasBoxCollider(boolean hasBoxCollider) { this.hasBoxCollider = hasBoxCollider; } public String getScript() { return script; }
        /**
         * A null script is stored as an empty string, and a script of only whitespace counts as
         * none.
         */
        public void setScript(String script) { this.script = (script == null) ? "" : script; } public boolean hasScript() { return script != null && !script.trim().isEmpty(); }
        public UUID getId() { return id; } public String getIdString() { return id.toString(); }

        // Bridge methods
        public String get_name() { return getName(); }
        /**
         * These snake_case bridge methods use the names that the script templates call;
         * get_position returns a new vector each time.
         */
        public Vector2 get_position() { return new Vector2(x, y); }
        public void set_position(double worldX, double worldY) { setX(worldX); setY(worldY); }
        public void set_position(Vector2 pos) { if (pos != null) { setX(pos.x); setY(pos.y); } }

        /**
         * toString returns the name, which is what DefaultMutableTreeNode shows and what the tree
         * editor edits.
         */
        @Override public String toString() { return name; }
        /**
         * Equal only for the same class and id, so two objects with the same name are still
         * different.
         */
        @Override public boolean equals(Object o) { if (this == o) return true; if (o == null || getClass() != o.getClass()) return false; GameObject that = (GameObject) o; return id.equals(that.id); }
        @Override public int hashCode() { return id.hashCode(); }
    }

    // --- Concrete Drawable Objects ---

    private static class ImageObject extends GameObject { private transient BufferedImage image; private String originalFileName; public ImageObject(double x, double y, BufferedImage image, String fileName) { super(x, y); this.image = image; this.originalFileName = fileName; this.name = "ImageObject"; this.hasBoxCollider = false; } @Override public void draw(Graphics2D g2d) { if (image != null) { g2d.drawImage(image, (int) x, (int) y, null); } else { g2d.setColor(Color.MAGENTA); g2d.drawRect((int) x, (int) y, 30, 30); g2d.drawLine((int) x, (int) y, (int) x + 30, (int) y + 30); g2d.drawString("?", (int) x + 10, (int) y + 20); } } @Override public Rectangle2D getBounds() { return new Rectangle2D.Double(x, y, (image != null ? image.getWidth() : 30), (image != null ? image.getHeight() : 30)); } public BufferedImage getImage() { return image; } public String getOriginalFileName() { return originalFileName; } }
    /**
     * A filled box with a darker border and centred text; click runs the _on_button_pressed script
     * function. The text starts at x + (width - textWidth) / 2 with its baseline at y + (height -
     * textHeight) / 2 + ascent, so on a 100 x 30 button, text 60 wide starts at x + 20.
     */
    static class UIButton extends GameObject { public double width, height; private String text; private Font font = new Font("SansSerif", Font.BOLD, 14); private Color textColor = Color.BLACK; public UIButton(double x, double y, double width, double height, String text) { super(x, y); this.width = width; this.height = height; this.text = text; this.name = "Button"; this.color = Color.LIGHT_GRAY; this.hasBoxCollider = false; } @Override public void draw(Graphics2D g2d) { g2d.setColor(color); g2d.fillRect((int)x, (int)y, (int)width, (int)height); g2d.setColor(color.darker()); g2d.drawRect((int)x, (int)y, (int)width, (int)height); if (text != null && !text.isEmpty()) { g2d.setFont(font); FontMetrics fm = g2d.getFontMetrics(); Rectangle2D textBounds = fm.getStringBounds(text, g2d); int textX = (int) (x + (width - textBounds.getWidth()) / 2); int textY = (int) (y + (height - textBounds.getHeight()) / 2 + fm.getAscent()); g2d.setColor(textColor); g2d.drawString(text, textX, textY); } } @Override public Rectangle2D getBounds() { return new Rectangle2D.Double(x, y, width, height); } public String getText() { return text; } public void setText(String text) { this.text = text; } public void click() { executeScriptFunction(this, "_on_button_pressed"); } public String get_text() { return getText(); } public void set_text(String newText) { setText(newText); } }
    /**
     * A line of white text drawn 2 units in from the top-left corner, over a fill that is drawn
     * only when the colour is not fully transparent. The default colour has alpha 0, so new labels
     * have no background.
     */
    static class UILabel extends GameObject { public double width, height; private String text; private Font font = new Font("SansSerif", Font.PLAIN, 14); private Color textColor = Color.WHITE; public UILabel(double x, double y, double width, double height, String text) { super(x, y); this.width = width; this.height = height; this.text = text; this.name = "Label"; this.color = new Color(0,0,0,0); this.hasBoxCollider = false; } @Override public void draw(Graphics2D g2d) { if (color.getAlpha() > 0) { g2d.setColor(color); g2d.fillRect((int)x, (int)y, (int)width, (int)height); } if (text != null && !text.isEmpty()) { g2d.setFont(font); FontMetrics fm = g2d.getFontMetrics(); int textX = (int) x + 2; int textY = (int) y + fm.getAscent() + 2; g2d.setColor(textColor); g2d.drawString(text, textX, textY); } } @Override public Rectangle2D getBounds() { return new Rectangle2D.Double(x, y, width, height); } public String getText() { return text; } public void setText(String text) { this.text = text; } public String get_text() { return getText(); } public void set_text(String newText) { setText(newText); } }

    // CharacterBody2D class represents a character with physics properties
    static class CharacterBody2D extends GameObject {
            // Size of the character
            public double width, height;
            // Position restored when the game is reset
            private double initialX, initialY;

            //Input flags - Store the *current state* of actions set by the script
            private boolean input_moveLeft = false;
            /**
             * Input flags are written by setInputFlag from the key bindings and read by updateGame
             * and is_action_pressed.
             */
            private boolean input_moveRight = false;
            private boolean input_moveUp = false;
            private boolean input_moveDown = false;
            /**
             * Latched on press and cleared by updateGame after one tick, so each press requests
             * one jump.
             */
            private boolean input_jump = false; // Jump is often momentary

            /**
             * In pixels per second. Positive y is downward, so a jump sets a negative y.
             */
            public Vector2 velocity = new Vector2(0, 0); // X velocity, Y velocity (down is positive)
            /**
             * Set true only by a downward landing in checkCharacterCollisions. It is cleared at
             * each step before collisions are checked, by a jump and by a reset.
             */
            public boolean isOnFloor = false;

            // --- Character Body Physics Config ---
            public double gravityScale = 700.0; // Gravity acceleration for this body
            /**
             * Negative because up is negative y: a jump starts at 350 px/s upward.
             */
            public double jumpVelocityImpulse = -350.0; // Upward velocity applied on jump
            public double maxFallSpeed = 1000.0; // Terminal velocity
            // --- Horizontal Movement Config ---
            public double defaultMoveSpeed = 200.0; // px/sec

        /**
         * New bodies collide by default, unlike shapes, and are green.
         */
        public CharacterBody2D(double x, double y, double width, double height) {
            super(x, y);
            this.width = width;
            this.height = height;
            this.name = "CharacterBody2D";
            this.hasBoxCollider = true;
            this.color = Color.GREEN;
        }

        @Override
        public void draw(Graphics2D g2d) {
            g2d.setColor(color);
            g2d.fillRect((int) x, (int) y, (int) width, (int) height);

            // Draw velocity vector for debugging
            if(gameRunning) { // Only draw during game run
                g2d.setColor(Color.CYAN);
                Point2D center = getCenterWorld();
                double scale = 0.1; // Scale down the vector length for display
                g2d.drawLine((int)center.getX(), (int)center.getY(), (int)(center.getX() + velocity.x * scale), (int)(center.getY() + velocity.y * scale));
            }
        }

        @Override
        public Rectangle2D getBounds() {
            return new Rectangle2D.Double(x, y, width, height);
        }

        // Apply gravity - called from Java update loop
         public void applyGravity(double delta) {
            // At 700 px/s², a jump of -350 reaches its apex after 0.5 s and about 87.5 px, before
            // per-frame rounding. From rest, the fall speed reaches the 1000 cap after about 1.43
            // s.
            // A body resting on the floor (velocity 0) is pulled too, so this frame's collision
            // check finds the floor under it again and it stays on the floor for the jump check.
            if (!isOnFloor || velocity.y <= 0) { // Apply gravity if airborne, jumping upwards or resting
                 velocity.y += gravityScale * delta;         // Apply body's gravity scale
                 velocity.y = Math.min(velocity.y, maxFallSpeed); // Clamp fall speed
            } else if (isOnFloor && velocity.y > 0) { // On floor and trying to fall
                 // Reached when the body is on the floor with a downward velocity, which is then
                 // zeroed instead of growing.
                 velocity.y = 0; // Stop falling if already on floor
             }
         }

        // Apply final calculated velocity to position - called from Java update loop
         public void applyFinalVelocity(double delta) {
             // A plain Euler step: 200 px/s over 0.016 s moves the body 3.2 units.
             x += velocity.x * delta;
             y += velocity.y * delta;
         }


         /**
          * Called by pressPlay before the first tick.
          */
         public void storeInitialPosition() {
            initialX = this.x;
            initialY = this.y;
        }

        /**
         * Called by pressStop. It also clears the state left by the run, so the next play starts
         * clean.
         */
        public void resetToInitialPosition() {
            this.x = initialX;
            this.y = initialY;
            this.velocity = new Vector2(0, 0); // Reset velocity
            // Reset input flags set by scripts
            this.input_moveLeft = false;
            this.input_moveRight = false;
            this.input_moveUp = false;
            this.input_moveDown = false;
            this.input_jump = false;
            this.isOnFloor = false; // Re-evaluate floor status on next frame
        }

        // --- Methods called via the script bridge ---

        // Sets an input flag for the named action
        public void setInputFlag(String action, boolean pressed) {
            // Unknown action names are ignored.
            switch (action) {
                case "move_left": input_moveLeft = pressed; break;
                case "move_right": input_moveRight = pressed; break;
                case "move_up": input_moveUp = pressed; break;
                case "move_down": input_moveDown = pressed; break;
                case "jump": if(pressed) input_jump = true; break; // Only set true on press, used momentarily
                default:
                    break;
            }
        }


        // is_on_floor() checks if the character is on the floor
         public boolean is_on_floor() {
            // This flag is updated during the physics step
            return isOnFloor;
        }
        // is_action_pressed() checks if a specific action is pressed
        public boolean is_action_pressed(String actionName) {
            // Returns the flag set previously by the script via bridge methods
            switch (actionName) {
                case "move_left": return input_moveLeft;
                case "move_right": return input_moveRight;
                case "move_up": return input_moveUp;
                case "move_down": return input_moveDown;
                case "jump": return input_jump; // Returns true only right after bridge call sets it
                default:
                    // Unknown names print a warning and count as not pressed.
                    System.err.println("Warning: Unknown action name '" + actionName + "' requested by script in " + getName());
                    return false;
            }
        }

        // get_velocity() returns the character's current velocity
        public Vector2 get_velocity() {
            // Return a copy to prevent direct modification from scripts
            return new Vector2(velocity.x, velocity.y);
        }

        // set_velocity() sets the character's velocity
        public void set_velocity(double vx, double vy) {
             // Writes into the existing vector rather than replacing it.
             this.velocity.x = vx;
             this.velocity.y = vy;
        }
         /**
          * A null vector leaves the velocity unchanged.
          */
         public void set_velocity(Vector2 v) {
            if (v == null) return;
            this.velocity.x = v.x;
            this.velocity.y = v.y;
        }

    } // End CharacterBody2D class

    // --- Camera2D Class ---
    static class Camera2D extends GameObject {
        /**
         * Width and height set only the editor frame and, through the default getCenterWorld, the
         * point the game view centres on. The area shown in game view is the canvas size divided
         * by the zoom.
         */
        public double width, height;
        /**
         * Read by createCameraTransform and drawColliderOutline in game view; setZoom keeps it
         * within 0.05..20.
         */
        private double zoom = 1.0;

        public Camera2D(double x, double y, double width, double height) {
            super(x, y);
            this.width = width;
            this.height = height;
            this.name = "Camera2D";
            this.color = Color.ORANGE;
            this.hasBoxCollider = false;
        }

        @Override
        public void draw(Graphics2D g2d) {
            if (!isGameViewActive) {
                g2d.setColor(color);
                float strokeWidth = Math.max(1.0f, 2f / (float) zoomFactor);
                g2d.setStroke(new BasicStroke(strokeWidth));
                g2d.drawRect((int) x, (int) y, (int) width, (int) height);
                g2d.setStroke(new BasicStroke(1));
                g2d.setStroke(new BasicStroke(strokeWidth / 2f));
                g2d.drawLine((int) x, (int) y, (int) (x + width), (int) (y + height));
                g2d.drawLine((int) x, (int) (y + height), (int) (x + width), (int) y);
                g2d.setStroke(new BasicStroke(1));
            }
        }

        @Override
        public Rectangle2D getBounds() {
            return new Rectangle2D.Double(x, y, width, height);
        }
        public double getZoom() { return zoom; }
        public void setZoom(double zoom) {
            this.zoom = Math.max(0.05, Math.min(20.0, zoom));
        }

        public double get_zoom() { return getZoom(); }
        public void set_zoom(double newZoom) { setZoom(newZoom); }
    } // End Camera2D class

    public static class Vector2 {
        public double x;
        public double y;

        public Vector2(double x, double y) {
            this.x = x;
            this.y = y;
        }

        public static final Vector2 ZERO = new Vector2(0, 0);
        @Override
        public String toString() { return String.format("V(%.1f, %.1f)", x, y); }
    }

    private static void updateGame(double delta) {
        // Iterate over a copy for safe modification during iteration
        List<GameObject> currentFrameObjects = new ArrayList<>(gameObjects);
        for (GameObject obj : currentFrameObjects) {
            if (obj instanceof CharacterBody2D) {
                CharacterBody2D character = (CharacterBody2D) obj;

                // Execute Script Physics Process FIRST if it exists
                // Script sets input flags & potentially velocity
                boolean scriptHandledMovement = false;
                if (character.hasScript()) {
                    executeScriptPhysicsProcess(character, delta);
                    // Script is now responsible for horizontal velocity
                    scriptHandledMovement = true;
                }

                // If no script, apply basic player input from the input flags.
                if (!scriptHandledMovement) {
                    double targetVelX = 0;
                    if (character.input_moveRight) targetVelX += character.defaultMoveSpeed;
                    if (character.input_moveLeft) targetVelX -= character.defaultMoveSpeed;
                    character.velocity.x = targetVelX; // Apply horizontal velocity
                }

                // Apply jump impulse if requested this frame
                 if (character.input_jump && character.isOnFloor) {
                     character.velocity.y = character.jumpVelocityImpulse;
                     character.isOnFloor = false; // Leave floor immediately
                 }
                 character.input_jump = false; // Consume the jump input

                // --- Standard Physics Step ---
                character.applyGravity(delta); // Apply gravity to get predicted velocity

                // Predict position for this frame based on current velocity
                Rectangle2D currentBounds = character.getBounds();
                double nextX = character.getX() + character.velocity.x * delta;
                double nextY = character.getY() + character.velocity.y * delta;
                Rectangle2D nextBounds = new Rectangle2D.Double(nextX, nextY, character.width, character.height);

                // Reset floor state before checking collision
                // Only a downward landing in checkCharacterCollisions sets this back to true. A
                // step without such a landing leaves the body airborne for the next frame's
                // gravity and jump checks.
                character.isOnFloor = false;

                checkCharacterCollisions(character, currentBounds, nextBounds, delta); // Updates velocity, position and isOnFloor


                // --- Apply Movement ---
                // Apply final velocity calculated after collisions
                 character.applyFinalVelocity(delta);


            } else if (obj.hasScript()) {
                // Execute script physics process for non-CharacterBody2D objects
                executeScriptPhysicsProcess(obj, delta);
            }
        }
    }

    // Custom collision detection for CharacterBody2D objects
    private static void checkCharacterCollisions(CharacterBody2D character, Rectangle2D currentBounds, Rectangle2D nextBounds, double delta) {
        List<GameObject> collisionCheckObjects = new ArrayList<>(gameObjects);
        for (GameObject other : collisionCheckObjects) {
            if (other == character || !other.hasBoxCollider() || other instanceof UIButton || other instanceof UILabel || other instanceof Camera2D) {
                continue; // Skip self, non-colliders, UI
            }

            Rectangle2D otherBounds = other.getBounds();

            if (nextBounds.intersects(otherBounds)) {
                // Determine collision type based on velocity direction and bounds crossing
                double currentVelX = character.velocity.x;
                double currentVelY = character.velocity.y;

                // --- Vertical Collision ---
                // Check if intersection occurs *after* moving vertically
                 if (currentVelY != 0) {
                    Rectangle2D verticallyPredictedBounds = new Rectangle2D.Double(currentBounds.getX(), nextBounds.getY(), character.width, character.height);
                     if (verticallyPredictedBounds.intersects(otherBounds)) {
                         if (currentVelY > 0 && currentBounds.getMaxY() <= otherBounds.getMinY() + 0.01) { // Moving Down, was above
                            character.setY(otherBounds.getMinY() - character.height); // Place on top
                            character.isOnFloor = true;
                             character.velocity.y = 0; // Stop downward movement relative to surface
                         } else if (currentVelY < 0 && currentBounds.getMinY() >= otherBounds.getMaxY() - 0.01) { // Moving Up, was below
                             character.setY(otherBounds.getMaxY()); // Place below
                             character.velocity.y = 0; // Hit head
                         }
                     }
                 }

                // --- Horizontal Collision ---
                 // Check if intersection occurs *after* moving horizontally
                 double intendedNextX = character.getX() + currentVelX * delta;
                 Rectangle2D horizontallyPredictedBounds = new Rectangle2D.Double(intendedNextX, character.getY(), character.width, character.height);
                 if(horizontallyPredictedBounds.intersects(otherBounds)) {
                     if (currentVelX > 0 && currentBounds.getMaxX() <= otherBounds.getMinX() + 0.01) { // Moving Right, was left
                         character.setX(otherBounds.getMinX() - character.width);
                         character.velocity.x = 0;
                     } else if (currentVelX < 0 && currentBounds.getMinX() >= otherBounds.getMaxX() - 0.01) { // Moving Left, was right
                         character.setX(otherBounds.getMaxX());
                         character.velocity.x = 0;
                     }
                 }

                 // Recalculate nextBounds from the resolved position and velocity
                 nextBounds.setRect(character.getX() + character.velocity.x * delta, character.getY() + character.velocity.y * delta, character.width, character.height);

            } // End if (nextBounds.intersects(otherBounds))
        } // End for loop through other objects
    }

} // End of Main class
