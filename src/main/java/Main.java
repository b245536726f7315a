import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class Main {
	/**
	 * The clipboard is cleared whenever a scene is loaded, so it never holds objects from an
	 * earlier scene.
	 */
	private static GameObject clipboardObject = null;
	private static UUID clipboardObjectId = null; // To track original ID if needed
	private static boolean isCutOperation = false; // To differentiate cut from copy

	// --- Inner Shape Classes (Square for example) ---
	private static class Square extends GameObject {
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
			// Casting to int drops fractions, so the fill can differ by under one unit from
			// getBounds, which keeps doubles.
			g2d.fillRect((int) x, (int) y, (int) width, (int) height);
		}

		@Override public Rectangle2D getBounds() { return new Rectangle2D.Double(x, y, width, height); }
	}

	private static JFrame frame;
	private static JPanel canvasPanel;
	private static JTree sceneTree;
	private static DefaultTreeModel sceneTreeModel;
	private static DefaultMutableTreeNode sceneRoot;
	private static DefaultMutableTreeNode assetsNode;

	private enum DragMode {
		NONE, OBJECT, GIZMO_X, GIZMO_Y
	}

	private static FileSystemView fileSystemView = FileSystemView.getFileSystemView();

	// Project Folder
	private static final String DEFAULT_PROJECT_FOLDER_NAME = "MyGameProject";
	/**
	 * This is a relative path, so the folder is resolved against the working directory. If it
	 * cannot be created, the failure is only logged.
	 */
	private static File projectRootDirectory = new File(DEFAULT_PROJECT_FOLDER_NAME);

	// Scene Files
	private static final String SCENE_FILE_EXTENSION = ".scene";
	private static final String DEFAULT_SCENE_NAME = "demo" + SCENE_FILE_EXTENSION; // Default scene to load
	private static JTabbedPane downPanelTabs;
	private static JTree projectFilesTree;
	private static DefaultTreeModel projectFilesTreeModel;
	private static DefaultMutableTreeNode projectFilesRootNode;
	private static JPanel rightPanel;
	private static JFrame codeEditorFrame;
	private static JTextArea codeEditorTextArea;

	// Game Data
	static List<GameObject> gameObjects = new ArrayList<>();
	static GameObject selectedObject = null;
	private static Camera2D activeGameCamera = null;
	private static File currentSceneFile = null;

	// Interaction State
	private static GameObject selectedObjectForDragging = null;
	private static Point2D dragStartOffsetWorld = null;
	private static Point2D dragLastWorldPoint = null;
	private static DragMode currentDragMode = DragMode.NONE;

	// Editor Camera State
	private static double zoomFactor = 1.0;
	private static double panX = 0;
	private static double panY = 0;
	private static boolean isPanning = false;
	private static Point lastPanPointScreen = null;

	// Minimap with Scene View
	private static final int MINIMAP_WIDTH = 150;
	private static final int MINIMAP_HEIGHT = 100;
	private static BufferedImage miniMapImage =
			new BufferedImage(MINIMAP_WIDTH, MINIMAP_HEIGHT, BufferedImage.TYPE_INT_RGB);
	private static JLabel miniMapLabel;

	// Game Loop
	private static Timer gameLoopTimer;
	/**
	 * A 16 ms period gives about 62 ticks per second. The timer is created stopped.
	 */
	private static final int GAME_TICK_MS = 16;
	private static boolean gameRunning = false;

	// Game View Management
	static boolean isGameViewActive = false;
	private static JToggleButton sceneButton;

	private static JToggleButton gameButton;
	private static JButton playButton;
	private static JButton stopButton;

	// Appearance
	static Color backgroundColor = Color.DARK_GRAY;
	private static Color gridColor = Color.GRAY;
	private static Color colliderColor = new Color(0, 255, 0, 150);
	static boolean showGrid = true;
	private static final int GRID_SPACING = 50;

	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			System.err.println("Couldn't set system look and feel.");
		}

		// Ensure the main project folder exists
		if (!projectRootDirectory.exists()) {
			if (projectRootDirectory.mkdirs()) {
				System.out.println(
						"Created project directory: " + projectRootDirectory.getAbsolutePath());
			} else {
				System.err.println("Failed to create project directory: "
						+ projectRootDirectory.getAbsolutePath());
			}
		}

		SwingUtilities.invokeLater(() -> {
			frame = new JFrame("Unison Game Engine");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setLayout(new BorderLayout());

			JMenuBar menuBar = createMenuBar();
			frame.setJMenuBar(menuBar);

			JPanel leftPanel = createLeftPanel();
			leftPanel.setPreferredSize(new Dimension(200, 600));

			canvasPanel = new JPanel() {
				@Override protected void paintComponent(Graphics g) {
					super.paintComponent(g);
					// This works on a copy, so the camera transform and strokes set below do not
					// carry over into Swing's own painting. The copy is disposed at the end.
					Graphics2D g2d = (Graphics2D) g.create();

					// 1. Apply global camera transform
					AffineTransform globalTx = createCameraTransform();
					g2d.transform(globalTx);

					// 2. Draw the infinite grid (if active)
					if (!isGameViewActive) {
						drawInfiniteGrid(g2d);
					}

					// 3. Draw all game objects in world space
					for (GameObject obj : gameObjects) {
						obj.draw(g2d);

						if (obj.equals(selectedObject) && !isGameViewActive) {
							drawSelectionIndicator(g2d, obj);
							drawMovementGizmos(g2d, obj);
						}
						if (obj.hasBoxCollider() && !isGameViewActive) {
							drawColliderOutline(g2d, obj);
						}
					}
					g2d.dispose();
				}
			};

			canvasPanel.setPreferredSize(new Dimension(800, 600));
			canvasPanel.setBackground(backgroundColor);
			canvasPanel.setFocusable(true);

			setupCanvasMouseListeners();

			rightPanel = createRightPanel();
			rightPanel.setPreferredSize(new Dimension(240, 600));

			rightPanel.setVisible(false);

			JPanel downPanel = createDownPanel();
			downPanel.setPreferredSize(new Dimension(800, 180));

			JSplitPane rightSplit =
					new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, canvasPanel, rightPanel);
			// A weight of 1.0 sends extra width to the canvas; the outer split's 0.0 keeps the
			// left panel fixed, and the vertical 1.0 keeps the bottom panel fixed.
			rightSplit.setResizeWeight(1.0);
			JSplitPane leftRightSplit =
					new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightSplit);
			leftRightSplit.setResizeWeight(0.0);
			JSplitPane mainSplit =
					new JSplitPane(JSplitPane.VERTICAL_SPLIT, leftRightSplit, downPanel);
			mainSplit.setResizeWeight(1.0);
			frame.add(mainSplit, BorderLayout.CENTER);

			gameLoopTimer = new Timer(GAME_TICK_MS, e -> gameLoopTick());

			redirectSystemStreams();

			frame.pack();
			// Divider positions are set after pack, because the split panes have no size before
			// layout. This leaves the side and bottom panels at their preferred widths and
			// heights.
			leftRightSplit.setDividerLocation(leftPanel.getPreferredSize().width);
			// This uses the preferred width of the right panel even though it starts hidden.
			rightSplit.setDividerLocation(rightSplit.getSize().width - rightSplit.getInsets().right
					- rightSplit.getDividerSize() - rightPanel.getPreferredSize().width);
			mainSplit.setDividerLocation(mainSplit.getSize().height - mainSplit.getInsets().bottom
					- mainSplit.getDividerSize() - downPanel.getPreferredSize().height);

			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
			// Focus is requested on a later event, after the frame has been shown.
			SwingUtilities.invokeLater(() -> canvasPanel.requestFocusInWindow());

			populateFileSystemTree(projectFilesRootNode, projectRootDirectory);

			// Load the default scene on startup
			File initialScene = new File(projectRootDirectory, DEFAULT_SCENE_NAME);
			if (!initialScene.exists()) {
				createSceneFile(initialScene); // Create if it doesn't exist
			}
			// This runs after pack, so the canvas already has a size when the demo camera is
			// placed at its centre.
			loadScene(initialScene); // loadScene will call clearCurrentSceneState and then
										// setupDemoSceneContent

			// Ensure edit mode at start
			sceneButton.setSelected(true);
			isGameViewActive = false;
			playButton.setEnabled(true);
			stopButton.setEnabled(false);
		});
	}

	private static void clearCurrentSceneState() {
		if (gameRunning) {
			// The game is stopped before the object list is emptied.
			pressStop(); // Stop game if running
		}
		gameObjects.clear();
		// removeAllChildren also drops the Assets node, so it is rebuilt and re-added. reload is
		// needed for the tree to show the change.
		sceneRoot.removeAllChildren();
		assetsNode = new DefaultMutableTreeNode("Assets"); // Recreate assets node
		assetsNode.setAllowsChildren(true);
		sceneRoot.add(assetsNode);
		sceneTreeModel.reload(sceneRoot);
		sceneTree.expandRow(0);

		selectGameObject(null); // Deselect
		activeGameCamera = null;
		clipboardObject = null; // Clear clipboard
		clipboardObjectId = null;
		isCutOperation = false;
		System.out.println("Cleared current scene state.");
		canvasPanel.repaint();
		updateRightPanel();
	}

	private static void setupDemoSceneContent() {
		// Adds the demo objects; assumes clearCurrentSceneState() has already been called.
		System.out.println("Setting up demo scene content...");

		addGameObjectInternal(
				new Camera2D(canvasPanel.getWidth() / 2.0, canvasPanel.getHeight() / 2.0, 800, 600),
				sceneRoot);

		addGameObjectInternal(new CharacterBody2D(100, 100, 40, 60), sceneRoot);
		GameObject floor = new Square(50, 300, 400, 30);
		floor.setHasBoxCollider(true);
		floor.setColor(Color.GRAY.darker());
		addGameObjectInternal(floor, sceneRoot);

		GameObject platform = new Square(300, 200, 100, 20);
		platform.setHasBoxCollider(true);
		platform.setColor(Color.ORANGE);
		addGameObjectInternal(platform, sceneRoot);

		findAndSetFirstActiveCamera();

		canvasPanel.repaint();
		System.out.println("Demo scene content setup complete.");
	}

	private static void setupEmptySceneContent() {
		// Sets up a scene that holds only a default camera
		System.out.println("Setting up empty scene content...");
		addGameObjectInternal(
				new Camera2D(canvasPanel.getWidth() / 2.0, canvasPanel.getHeight() / 2.0, 800, 600),
				sceneRoot);
		findAndSetFirstActiveCamera();
		canvasPanel.repaint();
		System.out.println("Empty scene content setup complete.");
	}

	private static void loadScene(File sceneFile) {
		// A bad file only falls back when no scene has been loaded yet; otherwise the current
		// scene stays as it is.
		if (sceneFile == null || !sceneFile.exists() || !sceneFile.getName().endsWith(SCENE_FILE_EXTENSION)) {
			System.err.println("Load Scene Error: Invalid or non-existent scene file provided.");
			// Fall back to the default demo scene or an empty one if no scene is loaded yet
			if (currentSceneFile == null) {
				File demoScene = new File(projectRootDirectory, DEFAULT_SCENE_NAME);
				if (demoScene.exists()) {
					loadScene(demoScene); // Try to load the default demo scene
				} else {
					System.err.println("Default demo scene not found either.");
					// As a fallback, create and load an empty one
					File emergencyScene = new File(projectRootDirectory, "emergency_empty" + SCENE_FILE_EXTENSION);
					// This returns false if the file already exists, but loading goes on either
					// way.
					createSceneFile(emergencyScene);
					loadScene(emergencyScene);
				}
			}
			return;
		}

		System.out.println("Loading scene: " + sceneFile.getAbsolutePath());

		// Always start fresh with a completely cleared state
		clearCurrentSceneState();

		currentSceneFile = sceneFile;
		frame.setTitle("Unison Game Engine - " + currentSceneFile.getName());

		// Reset editor viewport for consistency when loading different scenes
		resetView();

		// Depending on the scene name, populate with specific demo content or an empty state
		if (currentSceneFile.getName().equals(DEFAULT_SCENE_NAME)) {
			setupDemoSceneContent(); // Populate with the special demo objects
		} else {
			// Any other scene file starts empty (only with a default camera); its content is not read
			setupEmptySceneContent();
			System.out.println("Simulated load of '" + currentSceneFile.getName()
					+ "' (loaded default empty setup).");
		}

		// This forces the editor view for every newly loaded scene.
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

	private static void saveScene() {
		if (currentSceneFile == null) {
			saveSceneAs(); // If no current file, prompt for "Save As..."
			return;
		}
		// Saving is only simulated; no scene content is written
		System.out.println("Saving scene to: " + currentSceneFile.getAbsolutePath());
		System.out.println("Simulated save complete for: " + currentSceneFile.getName());
	}

	private static void saveSceneAs() {
		// No dialog is shown on this path, so an existing file is never asked about here.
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
				fileToSave = new File(fileToSave.getParentFile(),
						fileToSave.getName() + SCENE_FILE_EXTENSION);
			}
			// Ask for overwrite confirmation if file exists
			if (fileToSave.exists()) {
				int overwrite = JOptionPane.showConfirmDialog(frame,
						"File '" + fileToSave.getName()
								+ "' already exists.\nDo you want to replace it?",
						"Confirm Save As", JOptionPane.YES_NO_OPTION);
				// If the user declines, currentSceneFile stays unchanged.
				if (overwrite != JOptionPane.YES_OPTION) {
					return; // User chose not to overwrite
				}
			}

			// currentSceneFile is set before saveScene, so saveScene does not send control back
			// here.
			currentSceneFile = fileToSave;
			frame.setTitle("Unison Game Engine - " + currentSceneFile.getName());
			saveScene(); // Now save the scene content to the new file
			refreshProjectFilesTree(); // Refresh to show the new file
		}
	}

	private static boolean createSceneFile(File file) {
		try {
			File parentDir = file.getParentFile();
			if (parentDir != null && !parentDir.exists()) {
				parentDir.mkdirs();
			}
			// An existing file returns false with only a log line; the error dialog appears only
			// on an IOException.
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

	static void drawColliderOutline(Graphics2D g2d, GameObject obj) {
		g2d.setColor(colliderColor);
		double currentZoom =
				isGameViewActive && activeGameCamera != null ? activeGameCamera.getZoom() : zoomFactor;
		// Keep the outline visible regardless of zoom
		float colliderStrokeWidth = Math.max(0.8f, 1.5f / (float) currentZoom);
		g2d.setStroke(new BasicStroke(colliderStrokeWidth));
		g2d.draw(obj.getBounds());
		g2d.setStroke(new BasicStroke(1f)); // Reset
	}

	static void drawSelectionIndicator(Graphics2D g2d, GameObject obj) {
		if (isGameViewActive) return;
		g2d.setColor(Color.YELLOW);
		float strokeWidth = Math.max(1.0f, 2.0f / (float) zoomFactor);
		g2d.setStroke(new BasicStroke(strokeWidth));
		Rectangle2D bounds = obj.getBounds();
		int padding =
				Math.max(1, (int) (3.0 / zoomFactor)); // Adjust padding based on zoom for visibility
		g2d.drawRect((int) bounds.getX() - padding, (int) bounds.getY() - padding,
				(int) bounds.getWidth() + 2 * padding, (int) bounds.getHeight() + 2 * padding);
		g2d.setStroke(new BasicStroke(1f)); // Reset
	}

	static AffineTransform createCameraTransform() {
		AffineTransform tx = new AffineTransform();
		double viewCenterX = canvasPanel.getWidth() / 2.0;
		double viewCenterY = canvasPanel.getHeight() / 2.0;

		if (isGameViewActive && activeGameCamera != null) {
			// Game View Camera
			Point2D gameCamCenter = activeGameCamera.getCenterWorld();
			double gameZoom = activeGameCamera.getZoom();
			// In game view a world point p lands at viewCenter + gameZoom*(p - cameraCenter), so
			// the camera centre always sits in the middle of the panel.
			tx.translate(viewCenterX, viewCenterY); // 1. Move origin to screen center
			tx.scale(gameZoom, gameZoom); // 2. Apply game camera zoom
			tx.translate(-gameCamCenter.getX(), -gameCamCenter.getY()); // 3. Move world by negative
																			// camera position
		} else {
			// Scene Editor Camera
			tx.translate(viewCenterX, viewCenterY); // 1. Move origin to screen center
			tx.scale(zoomFactor, zoomFactor); // 2. Apply editor camera zoom
			tx.translate(-viewCenterX, -viewCenterY); // 3. Move back
			// Composed right to left, a world point p lands at c + z*(p - c) + z*z*pan, where c is
			// the panel centre. For example, with c = 400, z = 2 and pan = 10, world x 0 shows at
			// screen x -360.
			tx.translate(panX * zoomFactor, panY * zoomFactor); // 4. Apply editor pan (scaled by
																			// zoom)
		}
		return tx;
	}

	private static Point2D screenToWorld(Point screenPoint) {
		AffineTransform currentCameraTx = createCameraTransform();
		try {
			AffineTransform inverseTx = currentCameraTx.createInverse();
			Point2D worldPoint = new Point2D.Double();
			inverseTx.transform(screenPoint, worldPoint);
			return worldPoint;
		} catch (NoninvertibleTransformException e) {
			System.err.println("Error inverting transform: " + e.getMessage());
			// If the camera cannot be inverted, for example at zoom 0, the screen coordinates are
			// returned unchanged as world coordinates.
			return new Point2D.Double(screenPoint.x, screenPoint.y);
		}
	}

	private static Point worldToScreen(Point2D worldPoint) {
		AffineTransform currentCameraTx = createCameraTransform();
		Point2D screenPoint = new Point2D.Double();
		currentCameraTx.transform(worldPoint, screenPoint);
		// Casting truncates toward zero, so the result can be up to one pixel off toward the
		// origin.
		return new Point((int) screenPoint.getX(), (int) screenPoint.getY());
	}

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

		// Swapping keeps each range ascending, so the line loops below always step upward from
		// start to end.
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
		double endX = Math.ceil(maxX / GRID_SPACING) * GRID_SPACING + GRID_SPACING;
		double startY = Math.floor(minY / GRID_SPACING) * GRID_SPACING - GRID_SPACING;
		double endY = Math.ceil(maxY / GRID_SPACING) * GRID_SPACING + GRID_SPACING;

		// Draw vertical lines
		for (double x = startX; x <= endX; x += GRID_SPACING) {
			g2d.drawLine((int) x, (int) startY, (int) x, (int) endY);
		}

		// Draw horizontal lines
		for (double y = startY; y <= endY; y += GRID_SPACING) {
			g2d.drawLine((int) startX, (int) y, (int) endX, (int) y);
		}
		g2d.setStroke(new BasicStroke(1f)); // Reset stroke
	}

	static void drawMovementGizmos(Graphics2D g2d, GameObject obj) {
		if (isGameViewActive)
			return;
		// UI buttons and labels get a selection box but no move arrows.
		if (obj instanceof UIButton || obj instanceof UILabel)
			return;

		final double GIZMO_SCREEN_LENGTH = 30; // Desired length in screen pixels
		// The arrows stay 30 screen pixels long: at zoom 2 they are 15 world units, and at zoom
		// 0.5 they are 60.
		final double GIZMO_WORLD_LENGTH = GIZMO_SCREEN_LENGTH / zoomFactor; // Adjusted for zoom
		final double HEAD_WORLD_SIZE =
				Math.max(3, 8 / zoomFactor); // Arrowhead size, also adjusted

		Point2D center = obj.getCenterWorld();
		int cx = (int) center.getX();
		int cy = (int) center.getY();

		float gizmoStrokeWidth = Math.max(1.0f, 2.0f / (float) zoomFactor);
		g2d.setStroke(new BasicStroke(gizmoStrokeWidth));
		g2d.setColor(Color.RED);
		// The red arrow points along +x and the green arrow along +y, which is down the screen;
		// they match GIZMO_X and GIZMO_Y.
		drawArrow(g2d, cx, cy, (int) (cx + GIZMO_WORLD_LENGTH), cy, (int) HEAD_WORLD_SIZE);
		g2d.setColor(Color.GREEN);
		drawArrow(g2d, cx, cy, cx, (int) (cy + GIZMO_WORLD_LENGTH), (int) HEAD_WORLD_SIZE);
		g2d.setStroke(new BasicStroke(1f)); // Reset stroke
	}

}
