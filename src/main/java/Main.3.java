import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class Main {

    // --- Simple Square Class ---
    private static class Square extends GameObject {
        public double width, height;
        public Square(double x, double y, double width, double height) {
            super(x, y);
            this.width = width;
            this.height = height;
            this.name = "Square";
        }
        @Override
        public void draw(Graphics2D g2d) {
            g2d.setColor(this.color);
            // Casting to int truncates toward zero, so fractional positions and sizes are drawn
            // slightly smaller or shifted.
            g2d.fillRect((int) x, (int) y, (int)width, (int)height);
        }
        @Override
        public Rectangle2D getBounds() {
            return new Rectangle2D.Double(x, y, width, height);
        }
    }

    // --- Simple Circle Class ---
    private static class Circle extends GameObject {
        public double radius;
        public Circle(double x, double y, double radius) {
            super(x, y);
            this.radius = radius;
            this.name = "Circle";
        }
        @Override
        public void draw(Graphics2D g2d) {
            g2d.setColor(this.color);
            // x, y is the center here, so the oval starts one radius up and to the left. This is
            // also why getCenterWorld is overridden.
            g2d.fillOval((int)(x - radius), (int)(y - radius), (int)(2 * radius), (int)(2 * radius));
        }
        @Override
        public Rectangle2D getBounds() {
            return new Rectangle2D.Double(x - radius, y - radius, 2 * radius, 2 * radius);
        }
        @Override
        public Point2D getCenterWorld() { return new Point2D.Double(x, y); }
    }

    // --- Simple Triangle Class ---
    private static class Triangle extends GameObject {
        public double size; // Use a single size parameter

        public Triangle(double x, double y, double size) {
            super(x, y);
            this.size = size;
            this.name = "Triangle";
        }

        /**
         * This is the height of an equilateral triangle with side size, truncated to int. Size 40
         * gives 34.64, returned as 34, and both drawing and bounds use the truncated value.
         */
        private int getHeight() { return (int) (Math.sqrt(3) / 2 * size); }

        @Override
        public void draw(Graphics2D g2d) {
            int h = getHeight();
            int halfSize = (int)(size / 2);
            // The apex is at (x, y) with the base corners halfSize to the left and right of it.
            // halfSize is truncated, so an odd size such as 41 draws a base only 40 wide.
            int[] xPoints = { (int)x, (int)(x + halfSize), (int)(x - halfSize) };
            int[] yPoints = { (int)y, (int)(y + h), (int)(y + h) };
            g2d.setColor(this.color);
            g2d.fillPolygon(xPoints, yPoints, 3);
        }

        @Override
        public Rectangle2D getBounds() {
            // Bounds start half a side left of x because x marks the apex, not a corner.
            return new Rectangle2D.Double(x - size / 2.0, y, size, getHeight());
        }
        @Override
        public Point2D getCenterWorld() {
             // x, y is the apex and the base lies h below it, so the centroid sits two thirds of
             // the height down. Size 40 gives h = 34 and a center at y + 22.67.
             return new Point2D.Double(x, y + getHeight() * (2.0 / 3.0)); // Approx center
        }
    }

    // --- Simple Capsule (RoundRect) Class ---
    private static class Capsule extends GameObject {
         public double width, height;

        public Capsule(double x, double y, double width, double height) {
            super(x, y);
            this.width = width;
            this.height = height;
             this.name = "Capsule";
        }

        @Override
        public void draw(Graphics2D g2d) {
            g2d.setColor(this.color);
             // Use the smaller side as the corner diameter for round rectangle
            double diameter = Math.min(width, height);
            // Zero or negative sizes draw nothing, though getBounds still reports them.
            if (width > 0 && height > 0) {
                 g2d.fillRoundRect((int)x, (int)y, (int)width, (int)height, (int)diameter, (int)diameter);
            }
        }

        @Override
        public Rectangle2D getBounds() {
            return new Rectangle2D.Double(x, y, width, height);
        }
    }
    // --- End GameObject Implementations ---

    private static JFrame frame;
    private static JPanel canvasPanel;
    private static JTree sceneTree;
    private static DefaultTreeModel sceneTreeModel;
    private static DefaultMutableTreeNode sceneRoot;
    private static DefaultMutableTreeNode assetsNode;
    /**
     * This is a relative path, resolved against the working directory the program starts in.
     */
    private static File projectRootDirectory = new File("MyGameProject");
    static List<GameObject> gameObjects = new ArrayList<>();
    static GameObject selectedObject = null;
    private static Camera2D activeGameCamera = null;
    private static double zoomFactor = 1.0;
    private static double panX = 0.0, panY = 0.0;
    static boolean isGameViewActive = false;

    private static JToggleButton sceneButton;
    private static JToggleButton gameButton;
    private static JButton playButton;
    private static JButton stopButton;

    static Color backgroundColor = Color.DARK_GRAY;
    static boolean showGrid = true;

    private static JMenuBar createMenuBar() {
        JMenuBar menuBar = new JMenuBar();

        // File Menu
        JMenu fileMenu = new JMenu("File");
        JMenuItem newSceneItem = new JMenuItem("New Scene");
        newSceneItem.addActionListener(e -> {
            JFileChooser fileChooser = new JFileChooser(projectRootDirectory);
            fileChooser.setDialogTitle("New Scene");
            // FileNameExtensionFilter takes extensions without the leading dot, so ".scene" is
            // reduced to "scene".
            fileChooser.setFileFilter(new FileNameExtensionFilter("Unison Scene File (*.scene)", ".scene".substring(1)));
            fileChooser.setSelectedFile(new File(projectRootDirectory, "NewScene.scene"));
            int userSelection = fileChooser.showSaveDialog(frame);
            if (userSelection == JFileChooser.APPROVE_OPTION) {
                File newSceneFile = fileChooser.getSelectedFile();
                // The check ignores case, so a name typed as "Level.SCENE" is kept as it is. Any
                // other name gets ".scene" appended.
                if (!newSceneFile.getName().toLowerCase().endsWith(".scene")) {
                    newSceneFile = new File(newSceneFile.getParentFile(), newSceneFile.getName() + ".scene");
                }
                if (newSceneFile.exists()) {
                    int overwrite = JOptionPane.showConfirmDialog(frame, "Scene '" + newSceneFile.getName() + "' already exists. Overwrite?", "Confirm Overwrite", JOptionPane.YES_NO_OPTION);
                    // Declining leaves the existing file untouched and creates nothing.
                    if (overwrite != JOptionPane.YES_OPTION) return;
                }
                // The tree is refreshed and the scene loaded only when the file was actually
                // created.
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
        sceneButton.addActionListener(e -> {
            // Only a button that has just become selected switches the view. The else branch
            // re-selects it, so one of the two always stays on.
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
        playButton.addActionListener(e -> pressPlay());

        stopButton = new JButton("\u25a0"); // Stop symbol
        stopButton.setToolTipText("Stop Game Execution");
        stopButton.setFocusable(false);
        stopButton.setForeground(Color.RED);
        stopButton.setFont(stopButton.getFont().deriveFont(Font.BOLD, 16f)); // Make symbol larger/bold
        stopButton.setMargin(new Insets(0, 8, 0, 8)); // Adjust padding
        // Stop starts disabled, so it cannot be pressed until something enables it.
        stopButton.setEnabled(false); // Start disabled
        stopButton.addActionListener(e -> pressStop());

        menuBar.add(playButton);
        menuBar.add(stopButton);
        menuBar.add(Box.createHorizontalStrut(5)); // Add some space at the end


        return menuBar;
    }

    // --- Background Color Methods ---
    private static void setBackgroundColor(Color color) {
        backgroundColor = color;
        canvasPanel.setBackground(color);
        canvasPanel.repaint();
    }
     private static void chooseBackgroundColor() {
        Color newColor = JColorChooser.showDialog(frame, "Choose Background Color", backgroundColor);
        if (newColor != null) {
            setBackgroundColor(newColor);
        }
    }

    // --- Reset View Method ---
     private static void resetView() {
        panX = 0.0;
        panY = 0.0;
        zoomFactor = 1.0;
         if (isGameViewActive) {
            switchToSceneView();
        }
        canvasPanel.repaint();
        updateRightPanel();
    }

    // --- Delete Selected (Menu/Action) ---
    private static void handleDeleteSelected() {
         // Nothing happens when the scene cannot be edited. Only GameObject nodes are deleted,
         // never the root or Assets, whose user objects are strings.
         if (!isEditable()) return;
        DefaultMutableTreeNode selectedNode = getSelectedSceneTreeNode();
        if (selectedNode != null && selectedNode.getUserObject() instanceof GameObject) {
            deleteGameObjectNode(selectedNode);
        }
    }


    private static JPanel createLeftPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createTitledBorder("Scene"));

        sceneRoot = new DefaultMutableTreeNode("Scene");
        sceneTreeModel = new DefaultTreeModel(sceneRoot);
        sceneTree = new JTree(sceneTreeModel);
        // With single selection, getLastSelectedPathComponent is the whole selection.
        sceneTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        sceneTree.setCellRenderer(new SceneTreeCellRenderer());
        sceneTree.setEditable(true);
        // With this set, an edit interrupted by a selection change or a click elsewhere is
        // committed through stopCellEditing instead of being cancelled.
        sceneTree.setInvokesStopCellEditing(true);

        // Apply a finished in-tree rename to the GameObject, rejecting duplicate names
        sceneTree.addPropertyChangeListener(evt -> {
            // This acts only when a "cellEditor" property change leaves the tree with no editor;
            // every other property change is ignored.
            if (evt.getPropertyName().equals("cellEditor") && sceneTree.getCellEditor() == null) {
                DefaultMutableTreeNode node = getSelectedSceneTreeNode();
                if (node != null && node.getUserObject() instanceof GameObject) {
                     // When the scene cannot be edited, the typed name is discarded and the node
                     // is redrawn from the object.
                     if (!isEditable()) { sceneTreeModel.nodeChanged(node); return; }
                    GameObject go = (GameObject) node.getUserObject();
                    String newNameFromNode = node.getUserObject().toString();
                    if (!Objects.equals(go.getName(), newNameFromNode)) {
                       // go itself is excluded, so keeping the current name does not count as a
                       // clash.
                       if (isNameInUse(newNameFromNode, go)) {
                            System.err.println("Rename failed: Name '" + newNameFromNode + "' already in use.");
                            // The node is pointed back at the unchanged object and repainted, so
                            // the tree shows the old name again.
                            node.setUserObject(go);
                            sceneTreeModel.nodeChanged(node);
                             JOptionPane.showMessageDialog(frame, "Name '" + newNameFromNode + "' is already in use.", "Rename Failed", JOptionPane.WARNING_MESSAGE);
                       } else {
                           go.setName(newNameFromNode);
                           System.out.println("Renamed object via tree: " + go.getName());
                       }
                    }
                    updateRightPanel();
                }
            }
        });

        assetsNode = new DefaultMutableTreeNode("Assets");
        assetsNode.setAllowsChildren(true);
        sceneRoot.add(assetsNode);
        // The root is expanded so the Assets node is visible from the start.
        sceneTree.expandRow(0);

        sceneTree.addTreeSelectionListener(e -> {
            // In game view the tree is read-only, and any selection is cleared at once.
            if (isGameViewActive) { sceneTree.clearSelection(); return; }
            DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) sceneTree.getLastSelectedPathComponent();
            GameObject newlySelected = null;
            if (selectedNode != null && selectedNode.getUserObject() instanceof GameObject) {
                newlySelected = (GameObject) selectedNode.getUserObject();
            }
            // selectGameObject is skipped when the tree change matches the current selection, so
            // repeated events for the same object do not redo its work.
            if (!Objects.equals(selectedObject, newlySelected)) {
                selectGameObject(newlySelected);
            }
        });

        sceneTree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (isGameViewActive) return;
                if (SwingUtilities.isRightMouseButton(e)) {
                    // This returns the nearest row, so a right-click below the last row still
                    // targets that row. It returns -1 only when the tree has no rows.
                    int row = sceneTree.getClosestRowForLocation(e.getX(), e.getY());
                    if (row != -1) {
                        // Selecting first fires the selection listener, so the popup is built for
                        // the same node that is now selected.
                        sceneTree.setSelectionRow(row);
                        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) sceneTree.getLastSelectedPathComponent();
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

     private static void addGameObjectCentered(GameObject obj) {
         if(isGameViewActive) { System.out.println("Cannot add GameObjects while in Game View."); return; }
         // Integer halves of the canvas size give the screen center, which is converted to world
         // space with the current pan and zoom.
         Point2D centerWorld = screenToWorld(new Point(canvasPanel.getWidth() / 2, canvasPanel.getHeight() / 2));
         Rectangle2D bounds = obj.getBounds();
         // This shifts by half the bounds, so a shape whose x, y is its top-left corner ends up
         // centered. A 30x30 Square with a world center of (100, 100) gets x = y = 85.
         obj.setX(centerWorld.getX() - bounds.getWidth() / 2);
         obj.setY(centerWorld.getY() - bounds.getHeight() / 2);
         addGameObjectInternal(obj, sceneRoot); // Always add to root
     }

     private static void addGameObjectInternal(GameObject obj, DefaultMutableTreeNode parentNode) {
          if (parentNode == null) parentNode = sceneRoot;
          // Passing null excludes nothing, so a clash with any existing object triggers a
          // generated name before the object is stored.
          if (isNameInUse(obj.getName(), null)) obj.setName(generateUniqueName(obj.getName()));

          gameObjects.add(obj);
          DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(obj);
          // insertNodeInto at the child count appends the node last and fires the model event the
          // tree needs to show it.
          sceneTreeModel.insertNodeInto(newNode, parentNode, parentNode.getChildCount());
          TreePath parentPath = new TreePath(parentNode.getPath());
          sceneTree.expandPath(parentPath);

          if (obj instanceof Camera2D) {
             Camera2D cam = (Camera2D) obj;
             // Only the first camera added becomes the active one; later cameras leave it
             // unchanged.
             if (activeGameCamera == null) {
                 activeGameCamera = cam;
                 System.out.println("Active game camera set to: " + activeGameCamera.getName());
             }
              if (selectedObject == cam) updateRightPanel();
          }

         if (!isGameViewActive) {
            selectGameObject(obj); // Select the newly added object
            // The scroll is deferred so the tree has laid out the new row before it is scrolled
            // into view.
            SwingUtilities.invokeLater(() -> {
                TreePath newNodePath = new TreePath(newNode.getPath());
                if(sceneTree.isVisible() && newNodePath != null && sceneTree.getModel() == sceneTreeModel) {
                    sceneTree.scrollPathToVisible(newNodePath);
                }
            });
         }
         System.out.println("Added: " + obj.getName() + " [" + obj.getId() + "] to " + parentNode.getUserObject() + " at world (" + String.format("%.1f", obj.getX()) + ", " + String.format("%.1f", obj.getY()) + ")");
     }

} // End of Main class
