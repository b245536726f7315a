import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class Main {

    // --- Core Components ---
    private static JFrame frame;
    private static JPanel canvasPanel;
    private static JTree sceneTree;

    /**
     * Which kind of left-button drag is in progress. GIZMO_X and GIZMO_Y each constrain movement
     * to one axis.
     */
    private enum DragMode {
        NONE,
        OBJECT,
        GIZMO_X,
        GIZMO_Y
    }

    private static JPanel rightPanel;
    /**
     * Order matters for hit-testing: later entries are checked first by both the editor and
     * game-view click handlers.
     */
    static List<GameObject> gameObjects = new ArrayList<>();
    static GameObject selectedObject = null;
    private static Camera2D activeGameCamera = null;
    private static GameObject selectedObjectForDragging = null;
    /**
     * Object drags use only this offset; gizmo drags use only dragLastWorldPoint.
     */
    private static Point2D dragStartOffsetWorld = null;
    private static Point2D dragLastWorldPoint = null;
    private static DragMode currentDragMode = DragMode.NONE;

    // --- Canvas Panning & Zooming state ---
    private static double zoomFactor = 1.0;
    private static double panX = 0.0;
    private static double panY = 0.0;
    private static boolean isPanning = false;
    private static Point lastPanPointScreen = null;

    private static BufferedImage miniMapImage = new BufferedImage(150, 100, BufferedImage.TYPE_INT_RGB);
    private static JLabel miniMapLabel;
    private static Timer gameLoopTimer;
    private static boolean gameRunning = false;
    static boolean isGameViewActive = false;
    private static JToggleButton sceneButton;
    private static JToggleButton gameButton;
    private static JButton playButton;
    private static JButton stopButton;
    static boolean showGrid = true;

    private static DragMode getGizmoDragMode(Point2D worldPoint, GameObject targetObject) {
        // Game view and UI objects never get a translate gizmo.
        if (isGameViewActive || targetObject == null || targetObject instanceof UIButton || targetObject instanceof UILabel) {
            return DragMode.NONE;
        }

        final double GIZMO_SCREEN_LENGTH = 30.0;
        // Gizmo size and click tolerance are fixed in screen pixels and converted to world units
        // so the arrows keep the same on-screen size at any zoom. At zoom 2.0 the arrow is 15
        // world units long and the hit strip is 4 units wide.
        final double GIZMO_WORLD_LENGTH = GIZMO_SCREEN_LENGTH / zoomFactor;
        final double CLICK_TOLERANCE_SCREEN = 8.0;
        final double CLICK_TOLERANCE_WORLD = CLICK_TOLERANCE_SCREEN / zoomFactor;

        Point2D center = targetObject.getCenterWorld();
        double cx = center.getX();
        double cy = center.getY();

        // Check X axis arrow bounds (horizontal)
        Rectangle2D xGizmoBounds = new Rectangle2D.Double(cx, cy - CLICK_TOLERANCE_WORLD / 2, GIZMO_WORLD_LENGTH, CLICK_TOLERANCE_WORLD);
        // X is tested first, so the small square just right of and below the centre, where both
        // strips overlap, starts an X drag.
        if (xGizmoBounds.contains(worldPoint)) {
            return DragMode.GIZMO_X;
        }

        // Check Y axis arrow bounds (vertical)
        Rectangle2D yGizmoBounds = new Rectangle2D.Double(cx - CLICK_TOLERANCE_WORLD / 2, cy, CLICK_TOLERANCE_WORLD, GIZMO_WORLD_LENGTH);
        if (yGizmoBounds.contains(worldPoint)) {
            return DragMode.GIZMO_Y;
        }

        return DragMode.NONE; // Not on either axis
    }

    // Helper for drawing arrows
    private static void drawArrow(Graphics2D g2d, int x1, int y1, int x2, int y2, int headSize) {
        // The arrow head is two points placed 30 degrees either side of the shaft, back from the
        // tip. For a rightward arrow with headSize 10, they sit about 8 pixels left and 5 pixels
        // above and below the tip, after truncation to int.
        double angle = Math.atan2(y2 - y1, x2 - x1);
        g2d.drawLine(x1, y1, x2, y2); // Draw line

        // Draw arrow head
        int x3 = (int) (x2 - headSize * Math.cos(angle - Math.PI / 6));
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
     * Wires middle-button panning, left-button selection and dragging, and wheel zoom. Panning and
     * zooming apply only outside game view.
     */
    private static void setupCanvasMouseListeners() {
        canvasPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                canvasPanel.requestFocusInWindow();
                Point screenPoint = e.getPoint();
                Point2D worldPoint = screenToWorld(screenPoint);
                // The drag mode is reset on every press so a mode left over from an earlier
                // gesture cannot carry into this one.
                currentDragMode = DragMode.NONE;

                if (SwingUtilities.isMiddleMouseButton(e)) {
                    if (!isGameViewActive) {
                        isPanning = true;
                        lastPanPointScreen = screenPoint;
                        canvasPanel.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                    }
                } else if (SwingUtilities.isLeftMouseButton(e)) {
                    if (isGameViewActive) {
                        // In game view, clicks are ignored while the game is paused.
                        if (!gameRunning) return;
                        boolean uiClicked = false;
                        // The list is iterated from a copy because a button click may change
                        // gameObjects. It runs from the end, so later entries win when bounds
                        // overlap, and only the first hit is clicked.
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
                        DragMode gizmoMode = getGizmoDragMode(worldPoint, selectedObject);
                        if (gizmoMode != DragMode.NONE) {
                            currentDragMode = gizmoMode;
                            selectedObjectForDragging = selectedObject; // Keep track of which object is being edited
                            // Gizmo drags move by the change since the previous drag event rather
                            // than by a fixed offset, so only one axis changes.
                            dragLastWorldPoint = worldPoint; // Store starting point for gizmo delta
                            System.out.println("Starting Gizmo Drag: " + currentDragMode);
                            canvasPanel.repaint();
                            return; // Gizmo drag started, don't check object selection
                        }
        
                        selectedObjectForDragging = null; // Reset
                        GameObject clickedObject = null;
        
                        // Check for GameObject click (for selection or starting object drag)
                        List<GameObject> selectableObjects = new ArrayList<>(gameObjects);
                        for (int i = selectableObjects.size() - 1; i >= 0; i--) {
                            GameObject obj = selectableObjects.get(i);
                            if (obj.getBounds().contains(worldPoint)) { // Check bounds in editor world space
                                clickedObject = obj;
                                break;
                            }
                        }
        
                        if (clickedObject != null) {
                            // Reselection only happens when a different object is clicked.
                            // Clicking the current selection just starts a drag.
                            if (!clickedObject.equals(selectedObject)) {
                                selectGameObject(clickedObject);
                            }
                            // Start dragging the object itself
                            currentDragMode = DragMode.OBJECT;
                            selectedObjectForDragging = selectedObject; // Confirm object for dragging
                            // Storing the grab offset keeps the clicked spot under the cursor
                            // during the drag instead of snapping the object's origin to the
                            // mouse.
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
                // Panning ends only on a middle-button release, so releasing another button
                // mid-pan leaves it active.
                if (isPanning && SwingUtilities.isMiddleMouseButton(e) && !isGameViewActive) {
                    isPanning = false;
                    lastPanPointScreen = null;
                    canvasPanel.setCursor(Cursor.getDefaultCursor());
                }
        
                // Drag state is cleared only on a left-button release, which is the button that
                // started the drag.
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
        

        canvasPanel.addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                if (isGameViewActive) return;
                Point screenPoint = e.getPoint();
        
                if (isPanning) { // Editor Pan mode (middle mouse)
                    if (lastPanPointScreen != null) {
                        double dxScreen = screenPoint.getX() - lastPanPointScreen.getX();
                        double dyScreen = screenPoint.getY() - lastPanPointScreen.getY();
                        // Screen deltas are divided by zoom to convert them to world units. At
                        // zoom 2.0, a 10-pixel mouse move pans 5 units.
                        panX += dxScreen / zoomFactor; // Adjust pan based on zoom
                        panY += dyScreen / zoomFactor;
                        canvasPanel.repaint();
                    }
                    lastPanPointScreen = screenPoint;
                    return;
                }
        
                // Scene Editor Drag mode (left mouse) - Handles BOTH Object and Gizmo drags
                boolean leftButtonDown = (e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != 0;
                // Check if we have a mode AND an object to drag
                if (leftButtonDown && selectedObjectForDragging != null && currentDragMode != DragMode.NONE) {
                    Point2D editorWorldPoint = screenToWorld(screenPoint);
        
                    switch (currentDragMode) {
                        case OBJECT:
                            if (dragStartOffsetWorld != null) {
                                double newWorldX = editorWorldPoint.getX() - dragStartOffsetWorld.getX();
                                double newWorldY = editorWorldPoint.getY() - dragStartOffsetWorld.getY();
                                selectedObjectForDragging.setX(newWorldX);
                                selectedObjectForDragging.setY(newWorldY);
                                // Position label updates via updateRightPanel called below
                            }
                            break;
        
                        case GIZMO_X:
                            if (dragLastWorldPoint != null) {
                                double deltaXWorld = editorWorldPoint.getX() - dragLastWorldPoint.getX();
                                selectedObjectForDragging.setX(selectedObjectForDragging.getX() + deltaXWorld);
                            }
                            break;
        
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
            if (isGameViewActive) return;

            double scroll = e.getPreciseWheelRotation();
            Point mousePosScreen = e.getPoint();
            Point2D worldPosBeforeZoom = screenToWorld(mousePosScreen);

            // Each wheel step scales zoom by 1.1 to the power of minus the rotation, so scrolling
            // up zooms in. From 1.0, a rotation of -1 gives 1.1 and +2 gives about 0.826. The
            // result is clamped to the range 0.05 to 20.
            double newZoomFactor = zoomFactor * Math.pow(1.1, -scroll);
            zoomFactor = Math.max(0.05, Math.min(20.0, newZoomFactor));

            // Recomputing the world point under the cursor after the zoom change and shifting the
            // pan by the difference keeps that point fixed on screen, so zoom centres on the mouse
            // rather than the canvas origin.
            Point2D worldPosAfterZoom = screenToWorld(mousePosScreen);
            panX += worldPosBeforeZoom.getX() - worldPosAfterZoom.getX();
            panY += worldPosBeforeZoom.getY() - worldPosAfterZoom.getY();

            canvasPanel.repaint();
            updateRightPanel();
        });
    }

    // --- Game Loop Logic ---
    private static void gameLoopTick() {
        if (!gameRunning) return;
        long startTime = System.nanoTime();
        // The step is fixed at 0.016 seconds, about one 60 fps frame, regardless of how long the
        // tick actually took.
        double delta = 0.016;

        updateGame(delta); // Update game state

        renderSceneToMinimap(miniMapImage);
        // The same image is redrawn every tick and wrapped in a new icon so the label shows the
        // latest contents.
        if (miniMapLabel != null) miniMapLabel.setIcon(new ImageIcon(miniMapImage));

        canvasPanel.repaint(); // Repaint editor/game canvas

        long endTime = System.nanoTime();
        long elapsedMillis = (endTime - startTime) / 1_000_000;
        long sleepTime = (long) (16 - elapsedMillis);
    }

    // --- Start Game Logic ---
    private static void pressPlay() {
        if (gameRunning) return;
        // Play requires an active camera and leaves all state untouched when none is set.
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
        selectGameObject(null); // Deselect editor selection

        // Capture initial positions and run _ready()
        List<GameObject> playObjects = new ArrayList<>(gameObjects);
        // Start positions are stored before any _ready script runs, so a reset restores the editor
        // layout rather than positions set by _ready.
        for (GameObject obj : playObjects) {
            if (obj instanceof CharacterBody2D character) character.storeInitialPosition();
        }
        gameRunning = true; // Set flag AFTER caching positions
        // A fresh copy is iterated, so scripts can add or remove objects during _ready without
        // disturbing the loop.
        List<GameObject> readyObjects = new ArrayList<>(gameObjects);
        for (GameObject obj : readyObjects) {
            if (obj.hasScript()) executeScriptFunction(obj, "_ready");
        }

        // Runtime key bindings exist only while the game runs and are removed in pressStop.
        addKeyBindings();
        gameLoopTimer.start();
        System.out.println("Game Started (Using Camera: " + activeGameCamera.getName() + ")");
        canvasPanel.repaint(); // Initial paint for game view
        canvasPanel.requestFocusInWindow(); // Ensure canvas has focus for inputs
    }

    // --- Stop Game Logic ---
    private static void pressStop() {
        if (!gameRunning) return;
        System.out.println("Stopping Game...");
        stopButton.setEnabled(false);
        playButton.setEnabled(true);

        // The flag is cleared before the timer stops, so a tick that is already queued returns at
        // its first check.
        gameRunning = false;
        gameLoopTimer.stop();
        removeKeyBindings();

        // Reset CharacterBodies
        List<GameObject> stopObjects = new ArrayList<>(gameObjects);
        for (GameObject obj : stopObjects) {
            if (obj instanceof CharacterBody2D character) character.resetToInitialPosition();
        }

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
        if (!isGameViewActive) return;
        System.out.println("Switching to Scene View");
        isGameViewActive = false;
        sceneButton.setSelected(true);
        gameButton.setSelected(false);

        // Leaving game view while running stops the game, and pressStop restores the grid and
        // scene tree itself.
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
        if (isGameViewActive) return;
        if (activeGameCamera == null) {
            JOptionPane.showMessageDialog(frame, "Cannot switch to Game View: No active Camera2D found.", "Error", JOptionPane.ERROR_MESSAGE);
            // The toggle buttons are set back because the game toggle may already appear selected
            // when this refuses to switch.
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
        // WHEN_IN_FOCUSED_WINDOW lets these keys fire even when the canvas itself lacks focus.
        InputMap inputMap = canvasPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = canvasPanel.getActionMap();
        final String PRESS_PREFIX = "press_";
        final String RELEASE_PREFIX = "release_";
        String[] actions = {"move_left", "move_right", "move_up", "move_down", "jump"};
        int[] keyCodes = {KeyEvent.VK_A, KeyEvent.VK_D, KeyEvent.VK_W, KeyEvent.VK_S, KeyEvent.VK_SPACE};

        for (int i = 0; i < actions.length; i++) {
            final String action = actions[i];
            final int keyCode = keyCodes[i];
            // Press and release of the same key are bound as separate keystrokes with separate
            // action names, so movement flags can be switched on and off.
            inputMap.put(KeyStroke.getKeyStroke(keyCode, 0, false), PRESS_PREFIX + action);
            actionMap.put(PRESS_PREFIX + action, new AbstractAction() {
                @Override public void actionPerformed(ActionEvent e) { handleAction(action, true); }
            });
            inputMap.put(KeyStroke.getKeyStroke(keyCode, 0, true), RELEASE_PREFIX + action);
            actionMap.put(RELEASE_PREFIX + action, new AbstractAction() {
                @Override public void actionPerformed(ActionEvent e) { handleAction(action, false); }
            });
        }
        System.out.println("Runtime key bindings added.");
    }

    private static void handleAction(String action, boolean pressed) {
        if (!gameRunning) return;
        List<GameObject> inputObjects = new ArrayList<>(gameObjects);
        for (GameObject obj : inputObjects) {
            if (obj instanceof CharacterBody2D character) {
                switch (action) {
                    case "move_left": character.setInputFlag(action, pressed); break;
                    case "move_right": character.setInputFlag(action, pressed); break;
                    case "move_up": character.setInputFlag(action, pressed); break;
                    case "move_down": character.setInputFlag(action, pressed); break;
                    // Jump is only ever set on press. A release leaves the flag untouched.
                    case "jump": if (pressed) character.setInputFlag(action, true); break;
                }
            }
        }
    }

    private static void removeKeyBindings() {
        InputMap inputMap = canvasPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = canvasPanel.getActionMap();
        final String PRESS_PREFIX = "press_";
        final String RELEASE_PREFIX = "release_";
        String[] actions = {"move_left", "move_right", "move_up", "move_down", "jump"};
        // These arrays must match addKeyBindings exactly, otherwise some bindings stay installed
        // after the game stops.
        int[] keyCodes = {KeyEvent.VK_A, KeyEvent.VK_D, KeyEvent.VK_W, KeyEvent.VK_S, KeyEvent.VK_SPACE};

        for (int i = 0; i < actions.length; i++) {
            inputMap.remove(KeyStroke.getKeyStroke(keyCodes[i], 0, false));
            actionMap.remove(PRESS_PREFIX + actions[i]);
            inputMap.remove(KeyStroke.getKeyStroke(keyCodes[i], 0, true));
            actionMap.remove(RELEASE_PREFIX + actions[i]);
        }
        System.out.println("Runtime key bindings removed.");
    }
}
