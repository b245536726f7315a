import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class Main {

    private static JFrame frame;
    private static JPanel canvasPanel;

    private static JTree sceneTree;
    private static DefaultMutableTreeNode assetsNode;
    /**
     * The relative path is resolved against the process working directory.
     */
    private static File projectRootDirectory = new File("MyGameProject");
    private static JFrame codeEditorFrame;
    private static JTextArea codeEditorTextArea;
    static List<GameObject> gameObjects = new ArrayList<>();
    private static double zoomFactor = 1.0;
    private static double panX = 0, panY = 0;
    private static boolean gameRunning = false;
    static Color backgroundColor = Color.DARK_GRAY;
private static String generateUniqueName(String baseName) {
        // Strips one trailing " Copy" or " Copy N" so copies of copies do not grow the name. "Rock
        // Copy 3" becomes "Rock", while "Rock Copy Copy" becomes "Rock Copy".
        String base = baseName.replaceAll(" Copy(?: \\d+)?$", "").trim();
        if (base.isEmpty()) base = "GameObject";

        // Tries the base name first, then "base Copy", then "base Copy 2", 3, and so on, returning
        // the first free one. Duplicating "Rock" while "Rock" and "Rock Copy" exist gives "Rock
        // Copy 2".
        String potentialName = base;
        int count = 1;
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

private static boolean isNameInUse(String name, GameObject self) {
        // A null or blank name counts as taken, so it is never accepted as free.
        if (name == null || name.trim().isEmpty()) return true;
        // Iterate over a copy to prevent ConcurrentModificationException
        List<GameObject> nameCheckObjects = new ArrayList<>(gameObjects);
        for (GameObject obj : nameCheckObjects) {
            // The match is case-insensitive and ignores surrounding spaces in the candidate.
            // Passing the object itself as self lets it keep its own name, and null checks against
            // every object.
            if (obj != self && obj.getName().equalsIgnoreCase(name.trim())) {
                return true;
            }
        } return false;
}
private static DefaultMutableTreeNode findNodeByUserObject(DefaultMutableTreeNode startNode, Object userObject) {
        if (startNode == null || userObject == null) return null;
        // Depth-first, parent before children, returning the first match. The match uses equals,
        // so it depends on how the user object defines equality.
        if (Objects.equals(startNode.getUserObject(), userObject)) return startNode;
        for (int i = 0; i < startNode.getChildCount(); i++) {
            TreeNode child = startNode.getChildAt(i);
            if (child instanceof DefaultMutableTreeNode) {
                DefaultMutableTreeNode found = findNodeByUserObject((DefaultMutableTreeNode) child, userObject);
                if (found != null) return found;
            }
        } return null;
}
private static DefaultMutableTreeNode findNodeByGameObjectId(DefaultMutableTreeNode startNode, UUID id) {
     if (startNode == null || id == null) return null;
     Object userObject = startNode.getUserObject();
     // Matches by id alone, so a node is found even if its GameObject is a different instance with
     // the same id. Non-GameObject nodes are still searched through.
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
private static DefaultMutableTreeNode getSelectedSceneTreeNode() {
        TreePath path = sceneTree.getSelectionPath();
        // Assumes every node in the scene tree is a DefaultMutableTreeNode.
        return (path != null) ? (DefaultMutableTreeNode) path.getLastPathComponent() : null;
}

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
                File assetsDir = new File(projectRootDirectory, "assets");
                if (!assetsDir.exists()) assetsDir.mkdirs();
                File destFile = new File(assetsDir, selectedFile.getName());
                try {
                    Path sourcePath = selectedFile.toPath(); Path destPath = destFile.toPath();
                    // An asset with the same file name already in the assets folder is
                    // overwritten.
                    Files.copy(sourcePath, destPath, StandardCopyOption.REPLACE_EXISTING);
                    System.out.println("Copied asset to: " + destFile.getAbsolutePath());
                    refreshProjectFilesTree();
                } catch (IOException copyEx) {
                    JOptionPane.showMessageDialog(frame, "Error copying file to project: " + copyEx.getMessage(), "Import Error", JOptionPane.ERROR_MESSAGE);
                    copyEx.printStackTrace(); return;
                }
                // ImageIO.read returns null when no installed reader recognizes the file, which is
                // handled in the else branch.
                BufferedImage img = ImageIO.read(destFile);
                if (img != null) {
                    ImageObject imgObj = new ImageObject(0, 0, img, destFile.getName());
                    // The name is the file name up to its first dot, so "tree.big.png" gives
                    // "tree". A name like ".png" gives an empty base, which becomes "GameObject".
                    imgObj.setName(generateUniqueName(destFile.getName().split("\\.")[0]));
                    // Places the image so its bounds are centered on the canvas center in world
                    // space. Example: center (400, 300) and a 64x32 image give (368, 284).
                    Point2D centerWorld = screenToWorld(new Point(canvasPanel.getWidth() / 2, canvasPanel.getHeight() / 2));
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
private static void renderSceneToMinimap(BufferedImage targetImage) {
        if (canvasPanel == null || canvasPanel.getWidth() <= 0 || targetImage == null) return;
        Graphics2D g2d = targetImage.createGraphics();
        try {
            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            // Fills a fixed 150x100 area, so the target image is expected to be that size.
            g2d.setColor(Main.backgroundColor); g2d.fillRect(0, 0, 150, 100);
            // Zooms about the canvas center, then applies the pan scaled by the zoom. Inverting
            // this turns the canvas corners into the visible world rectangle.
            AffineTransform editorTx = new AffineTransform();
            double viewCenterX = canvasPanel.getWidth() / 2.0, viewCenterY = canvasPanel.getHeight() / 2.0;
            editorTx.translate(viewCenterX, viewCenterY); editorTx.scale(zoomFactor, zoomFactor);
            editorTx.translate(-viewCenterX, -viewCenterY); editorTx.translate(panX * zoomFactor, panY * zoomFactor);
            AffineTransform inverseEditorTx;
            try { inverseEditorTx = editorTx.createInverse(); } catch (NoninvertibleTransformException e) { System.err.println("Cannot create inverse editor transform for minimap."); g2d.dispose(); return; }
            Point2D viewTopLeftWorld = new Point2D.Double(); inverseEditorTx.transform(new Point(0, 0), viewTopLeftWorld);
            Point2D viewBottomRightWorld = new Point2D.Double(); inverseEditorTx.transform(new Point(canvasPanel.getWidth(), canvasPanel.getHeight()), viewBottomRightWorld);
            double viewWorldWidth = Math.abs(viewBottomRightWorld.getX() - viewTopLeftWorld.getX());
            double viewWorldHeight = Math.abs(viewBottomRightWorld.getY() - viewTopLeftWorld.getY());
            if (viewWorldWidth <= 0 || viewWorldHeight <= 0) return;
            // Fits the visible world into a 150x100 minimap while keeping the aspect ratio.
            // Example: an 800x600 canvas at zoom 2 with no pan shows world 200..600 by 150..450,
            // which is 400x300. The scale is min(0.375, 0.333) = 0.333, giving 133x100.
            double scaleX = 150.0 / viewWorldWidth; double scaleY = 100.0 / viewWorldHeight; double scale = Math.min(scaleX, scaleY);
            AffineTransform minimapTransform = new AffineTransform();
            // Centers the fitted area. In the example the x offset is (150 - 133.3) / 2 ≈ 8.3 and
            // the y offset is 0.
            minimapTransform.translate((150.0 - viewWorldWidth * scale) / 2.0, (100.0 - viewWorldHeight * scale) / 2.0);
            minimapTransform.scale(scale, scale); minimapTransform.translate(-viewTopLeftWorld.getX(), -viewTopLeftWorld.getY());
            g2d.transform(minimapTransform);
            List<GameObject> minimapObjects = new ArrayList<>(gameObjects);
            for (GameObject obj : minimapObjects) {
                // Cameras are drawn as outlines so they do not cover the objects they frame.
                if (obj instanceof Camera2D) { g2d.setColor(Color.ORANGE.darker()); g2d.draw(obj.getBounds()); }
                else { g2d.setColor(obj.getColor()); g2d.fill(obj.getBounds()); }
            }
        } finally { g2d.dispose(); }
}

private static void openCodeEditor(GameObject targetObject, boolean newFile) {
    if (!isEditable()) return;
    if (targetObject == null) { JOptionPane.showMessageDialog(frame, "No GameObject selected.", "Script Error", JOptionPane.WARNING_MESSAGE); return; }
    // Only one code editor exists at a time. Reopening for the same object brings it to the front,
    // while any other object replaces it.
    if (codeEditorFrame != null && codeEditorFrame.isVisible()) {
        Object currentEditorTarget = codeEditorFrame.getRootPane().getClientProperty("targetGameObject");
        if (Objects.equals(currentEditorTarget, targetObject)) {
            codeEditorFrame.toFront(); codeEditorFrame.requestFocus(); return;
        } else { System.out.println("Closing code editor for " + ((GameObject)currentEditorTarget).getName()); codeEditorFrame.dispose(); }
    }
    if (codeEditorFrame != null) { codeEditorFrame.dispose(); codeEditorFrame = null; codeEditorTextArea = null; }
    codeEditorFrame = new JFrame("Code Editor - " + targetObject.getName() + " [" + targetObject.getClass().getSimpleName() + "]");
    codeEditorFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    // The target is stored on the root pane so the Save handler reads the object this window was
    // opened for, not whatever is selected later.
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
            // The object may have been deleted while the editor was open, so the script is written
            // only if it is still in the scene list.
            if (gameObjects.contains(editorTarget)) {
                editorTarget.setScript(codeEditorTextArea.getText());
                System.out.println("Script saved for " + editorTarget.getName());
                updateRightPanel(); codeEditorFrame.dispose();
            } else {
                JOptionPane.showMessageDialog(codeEditorFrame, "The target object seems to have been deleted.", "Save Error", JOptionPane.ERROR_MESSAGE);
                codeEditorFrame.dispose();
            }
        } else { System.err.println("Error saving script: Could not find target game object associated with editor."); codeEditorFrame.dispose(); }
    });
    JButton cancelButton = new JButton("Cancel"); cancelButton.addActionListener(e -> codeEditorFrame.dispose());
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT)); buttonPanel.add(cancelButton); buttonPanel.add(saveButton);
    codeEditorFrame.add(buttonPanel, BorderLayout.SOUTH);
    codeEditorFrame.setSize(800, 600); codeEditorFrame.setLocationRelativeTo(frame);
    // Closing with the title bar goes through dispose, the same as Save and Cancel, so
    // windowClosed is the single place that releases the editor fields.
    codeEditorFrame.addWindowListener(new WindowAdapter() {
        @Override public void windowClosing(WindowEvent e) { codeEditorFrame.dispose(); }
        @Override public void windowClosed(WindowEvent e) {
             // Closing one editor and opening another can deliver the old frame's windowClosed
             // after the new frame is assigned, so the fields are cleared only when the closing
             // window is still the current one.
             if (codeEditorFrame == e.getWindow()) { codeEditorFrame = null; codeEditorTextArea = null; }
        }
    });
    String currentScript = targetObject.getScript();
    // The template is used when a new file is requested or the stored script is null or blank, so
    // an existing non-blank script is shown only when newFile is false.
    if (!newFile && currentScript != null && !currentScript.trim().isEmpty()) {
        codeEditorTextArea.setText(currentScript);
    } else {
        String template = getScriptTemplate(targetObject.getClass().getSimpleName());
        codeEditorTextArea.setText(template);
    }
    codeEditorFrame.setVisible(true);
    // Runs after the frame is shown so focus can be taken, and the caret is moved to 0 so the view
    // opens at the first line rather than at the end of the inserted text.
    SwingUtilities.invokeLater(() -> { codeEditorTextArea.requestFocusInWindow(); codeEditorTextArea.setCaretPosition(0); });
}

// --- Script Templates ---
private static String getScriptTemplate(String objectType) {
     // The templates are text only. The header states that the script is not executed.
     String header = "# Script for " + objectType + " (CONCEPTUAL ONLY - NOT EXECUTED)\n" +
                     "# Access object via 'node', delta time via 'delta'.\n" +
                     "# Use node properties/methods like node.position, node.velocity, node.get_name(), etc.\n";
     String body = "";

     // The template is chosen by exact simple class name, so any other class, including subclasses
     // of these, gets the generic template.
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
     return header + "\n" + body;
}

private static void executeScriptPhysicsProcess(GameObject obj, double delta) {
     if (!gameRunning || obj == null || !obj.hasScript()) return;
     String scriptContent = obj.getScript();
     if (scriptContent.trim().isEmpty()) return;
}

private static void executeScriptFunction(GameObject obj, String functionName, Object... args) {
     // Both alternatives require gameRunning, so nothing runs while the game is stopped, whatever
     // the function name.
     if (!(functionName.equals("_ready") && gameRunning || gameRunning && !functionName.equals("_ready"))) return;
     if (obj == null || !obj.hasScript()) return;
     String scriptContent = obj.getScript();
     // The check is a plain substring search, so "def _ready" is also found inside "def
     // _ready_later".
     if (scriptContent.trim().isEmpty() || !scriptContent.contains("def " + functionName)) return;
     
    System.out.println("Conceptual: Executing " + functionName + " for " + obj.getName());
}
}
