import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class Main {

    private static JFrame frame;
    /**
     * This is a relative path, resolved against the process working directory.
     */
    private static File projectRootDirectory = new File("MyGameProject"); // Root shown in the project files view
    private static JTabbedPane downPanelTabs;

    /**
     * Null means no scene is loaded. Rename and delete compare against this with equals.
     */
    private static File currentSceneFile = null; // To track the currently loaded scene

    /**
     * The image starts all black. The label shows this same image object, so drawing into it shows
     * up after a repaint.
     */
    private static BufferedImage miniMapImage = new BufferedImage(150, 100, BufferedImage.TYPE_INT_RGB); // Placeholder for minimap
    private static JLabel miniMapLabel;
    private static JTextArea consoleTextArea; // To hold console output

    // References to key UI components for modification
    private static JTree projectFilesTree;
    private static DefaultTreeModel projectFilesTreeModel;
    private static DefaultMutableTreeNode projectFilesRootNode;

    private static JPanel createDownPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        downPanelTabs = new JTabbedPane();
        // Building these tabs assigns the tree fields and consoleTextArea that later code relies
        // on.
        downPanelTabs.addTab("Project", createDownPanelProjectContent());
        downPanelTabs.addTab("Console", createConsoleTab());
        downPanelTabs.addTab("Debug", createDownPanelContent("Debug Info Placeholder"));

        // Add minimap panel specifically to the bottom right corner
        JPanel miniMapContainer = new JPanel(new BorderLayout());
        miniMapContainer.setBorder(BorderFactory.createTitledBorder("Minimap (Editor View)"));
        miniMapLabel = new JLabel(new ImageIcon(miniMapImage));
        miniMapLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        miniMapContainer.add(miniMapLabel, BorderLayout.CENTER);
        // This leaves 20 px of width and 40 px of height beyond the 150x100 image for the titled
        // and line borders.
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
        consoleTextArea.setLineWrap(true);

        JScrollPane scrollPane = new JScrollPane(consoleTextArea);
        panel.add(scrollPane, BorderLayout.CENTER);

        // Add a clear button
        JButton clearButton = new JButton("Clear");
        clearButton.setMargin(new Insets(1, 5, 1, 5)); // Smaller button margin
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
        OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // BufferedOutputStream passes its data on only through the array overload, so this
                // path is reached only when something writes to this stream directly.
                updateConsoleTextArea(String.valueOf((char) b));
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Bytes are decoded with the platform default charset.
                updateConsoleTextArea(new String(b, off, len));
            }

            @Override
            public void write(byte[] b) throws IOException {
                write(b, 0, b.length);
            }
        };

        // The autoflushing PrintStream flushes the buffer on every println and array write, so
        // text reaches the console in whole chunks through the array overload below rather than
        // one byte at a time.
        PrintStream ps = new PrintStream(new BufferedOutputStream(out), true); // Auto-flush

        System.setOut(ps);
        // Both streams share one PrintStream, so errors and normal output interleave in write
        // order. System.err calls elsewhere in this class also land in the console tab.
        System.setErr(ps); // Redirect stderr too

        System.out.println("System.out and System.err redirected to console tab."); // Initial message
    }

    /**
     * Appends text to the console JTextArea safely on the EDT.
     * @param text The text to append.
     */
    private static void updateConsoleTextArea(String text) {
        // Writers may run on any thread, but the text area must only be touched on the event
        // dispatch thread. Each chunk becomes its own queued task, and tasks run in the order they
        // were posted.
        SwingUtilities.invokeLater(() -> {
            // The field is read when the task runs, so text written before createConsoleTab has
            // built the area is dropped.
            if (consoleTextArea != null) {
                consoleTextArea.append(text);
                // Auto-scroll to the bottom
                consoleTextArea.setCaretPosition(consoleTextArea.getDocument().getLength());
            }
        });
    }

    /**
     * Only the root node is created here. Children appear once refreshProjectFilesTree runs.
     */
    private static JPanel createDownPanelProjectContent() {
        JPanel panel = new JPanel(new BorderLayout());

        // --- Create JTree for Project File Explorer ---
        projectFilesRootNode = new DefaultMutableTreeNode(projectRootDirectory); // Use File object as root
        // By default a node with no children is drawn as a leaf, so empty directories look like
        // files.
        projectFilesTreeModel = new DefaultTreeModel(projectFilesRootNode);
        projectFilesTree = new JTree(projectFilesTreeModel);
        projectFilesTree.setCellRenderer(new FileTreeCellRenderer()); // Use custom renderer
        projectFilesTree.setRootVisible(true); // Show the root directory name
        projectFilesTree.setShowsRootHandles(true); // Show expand/collapse handles for root
        projectFilesTree.setEditable(false); // Disable in-place editing

        JScrollPane treeScrollPane = new JScrollPane(projectFilesTree);

        // --- Add Mouse Listeners ---
        projectFilesTree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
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
        // A missing or non-directory path returns before clearing, so the node keeps its old
        // children.
        if (node == null || dir == null || !dir.isDirectory()) return;

        // Without clearing first, each refresh would add a second copy of every entry.
        node.removeAllChildren(); // Clear existing children before repopulating

        File[] files = dir.listFiles();
        if (files != null) { // listFiles returns null on I/O errors or security restrictions
            // Sort files: directories first, then files, alphabetically (case-insensitive)
            Arrays.sort(files, (f1, f2) -> {
                if (f1.isDirectory() && !f2.isDirectory()) return -1;
                if (!f1.isDirectory() && f2.isDirectory()) return 1;
                return f1.getName().compareToIgnoreCase(f2.getName());
            });

            for (File file : files) {
                // Skip hidden files/directories
                if (file.getName().startsWith(".") || file.isHidden()) {
                    continue;
                }

                // The File itself is the user object. Selection restore and the scene checks rely
                // on File.equals, which compares pathnames.
                DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(file);
                node.add(childNode);

                if (file.isDirectory()) {
                    // Recursively populate subdirectories
                    populateFileSystemTree(childNode, file);
                }
            }
        }
        // Notify the model that the structure might have changed below this node
        if (projectFilesTreeModel != null) { // Check if model is initialized
            // This fires at every recursion level, so the outermost node's notification comes
            // last.
            projectFilesTreeModel.nodeStructureChanged(node);
        }
    }

    /**
     * Repopulates the project files tree from the file system.
     * Tries to preserve the selection.
     */
    private static void refreshProjectFilesTree() {
        if (projectFilesRootNode == null || projectRootDirectory == null) return;

        System.out.println("Refreshing project files tree...");

        // --- State Preservation (Selection) ---
        TreePath selectionPath = projectFilesTree.getSelectionPath();
        File selectedFile = null;
        if (selectionPath != null) {
            Object lastPathComponent = selectionPath.getLastPathComponent();
            if (lastPathComponent instanceof DefaultMutableTreeNode) {
                DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) lastPathComponent;
                selectedFile = (File) selectedNode.getUserObject();
            }
        }
        // --- End State Preservation ---

        populateFileSystemTree(projectFilesRootNode, projectRootDirectory); // Repopulate from disk

        // --- Restore State ---
        if (selectedFile != null) {
            // Find the node with the corresponding File object in the newly populated tree
            DefaultMutableTreeNode newSelectionNode = findProjectFileNode(projectFilesRootNode, selectedFile);
            // If the selected file is gone from disk, no selection is restored.
            if (newSelectionNode != null) {
                projectFilesTree.setSelectionPath(new TreePath(newSelectionNode.getPath()));
            }
        }
        // The root is expanded after every refresh so its top-level entries stay visible.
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
        // This is a depth-first search that checks the start node first and returns the first
        // match.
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
        // This returns null when the click is below or beside every row.
        TreePath path = projectFilesTree.getPathForLocation(e.getX(), e.getY());
        if (path == null) {
            // Right-click on empty space - show menu for the root directory
            path = new TreePath(projectFilesRootNode);
            projectFilesTree.setSelectionPath(path); // Select root
        } else {
            projectFilesTree.setSelectionPath(path); // Select the clicked item
        }

        DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) path.getLastPathComponent();
        if (selectedNode == null || !(selectedNode.getUserObject() instanceof File)) return;

        File selectedFile = (File) selectedNode.getUserObject();

        JPopupMenu popupMenu = new JPopupMenu();

        // "New" options (only if selected node is a directory)
        if (selectedFile.isDirectory()) {
            JMenu newItem = new JMenu("New");
            JMenuItem newFolder = new JMenuItem("Folder");
            // Each action captures selectedNode, so it acts on the clicked node even if the
            // selection changes before the item is chosen.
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
            renameItem.setEnabled(false);
            deleteItem.setEnabled(false);
        }

        // Add "Open Scene" option if a .scene file is selected
        if (selectedFile.isFile() && selectedFile.getName().toLowerCase().endsWith(".scene")) {
            popupMenu.addSeparator();
            JMenuItem openSceneItem = new JMenuItem("Open Scene");
            openSceneItem.addActionListener(ev -> loadScene(selectedFile));
            popupMenu.add(openSceneItem);
        }


        popupMenu.show(projectFilesTree, e.getX(), e.getY());
    }

    // --- Action Methods for the Popup Menu ---

    private static void createNewProjectFolder(DefaultMutableTreeNode parentNode) {
        // The user object may be a file, or a path no longer on disk. In that case its parent
        // directory is used instead.
        File parentDir = (File) parentNode.getUserObject();
        if (!parentDir.isDirectory()) {
            parentDir = parentDir.getParentFile();
        }
        if (parentDir == null) return;

        String folderName = JOptionPane.showInputDialog(frame, "Enter folder name:", "New Folder", JOptionPane.PLAIN_MESSAGE);
        if (folderName != null && !folderName.trim().isEmpty()) {
            // mkdirs also creates any missing intermediate folders named in the input.
            File newFolder = new File(parentDir, folderName.trim());
            if (!newFolder.exists()) {
                if (newFolder.mkdirs()) {
                    System.out.println("Created folder: " + newFolder.getAbsolutePath());
                    // Manually add node to tree instead of full refresh
                    DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(newFolder);
                    // New nodes are appended at the end, not placed by the directory-first sort.
                    // Sorted order returns only after the next refresh.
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
            // ".py" is added unless the name already ends with it in any case. For example, "tool"
            // becomes "tool.py", while "Tool.PY" is kept.
            if (!fileName.toLowerCase().endsWith(".py")) {
                fileName += ".py";
            }
            File newScriptFile = new File(parentDir, fileName);
            if (!newScriptFile.exists()) {
                try {
                    // This returns false if the file appeared after the exists check.
                    if (newScriptFile.createNewFile()) {
                        System.out.println("Created script file: " + newScriptFile.getAbsolutePath());
                        // Manually add node to tree
                        DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(newScriptFile);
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
        // Same rule as for scripts: "intro" becomes "intro.scene".
        if (!fileName.toLowerCase().endsWith(".scene")) {
            fileName += ".scene";
        }
        File newSceneFile = new File(parentDir, fileName);

        if (newSceneFile.exists()) {
            JOptionPane.showMessageDialog(frame, "Scene file already exists.", "Error", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // The node is added only when the helper reports success.
        if (createSceneFile(newSceneFile)) { // Call helper to create file with default content
            // Manually add node to tree
            DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(newSceneFile);
            projectFilesTreeModel.insertNodeInto(newNode, parentNode, parentNode.getChildCount());
            projectFilesTree.scrollPathToVisible(new TreePath(newNode.getPath()));
        }
    }

    private static void renameProjectFile(DefaultMutableTreeNode node) {
        if (node == projectFilesRootNode) return; // Cannot rename root

        File oldFile = (File) node.getUserObject();
        String oldName = oldFile.getName();

        String newName = (String) JOptionPane.showInputDialog(frame, "Enter new name:", "Rename", JOptionPane.PLAIN_MESSAGE, null, null, oldName);

        if (newName != null && !newName.trim().isEmpty() && !newName.equals(oldName)) {
            // Simple extension handling: if the new name has no extension, the old one is kept.
            String oldExt = "";
            // The index must be above 0, so a name with a leading dot such as ".config" counts as
            // having no extension. For example, "level.scene" gives ".scene", so typing "hero"
            // produces "hero.scene".
            int dotIndex = oldName.lastIndexOf('.');
            if (dotIndex > 0) {
                oldExt = oldName.substring(dotIndex);
            }
            String baseNewName = newName.trim();
            String newExt = "";
            int newDotIndex = baseNewName.lastIndexOf('.');
            // A new name with its own dot is used as typed, so "hero.json" replaces the extension.
            if(newDotIndex > 0) {
                newExt = baseNewName.substring(newDotIndex);
            } else if (!oldExt.isEmpty()) {
                // User didn't provide extension, append old one
                newName = baseNewName + oldExt;
            } else {
                newName = baseNewName; // Use as is if old file had no extension
            }


            File newFile = new File(oldFile.getParentFile(), newName);
            if (!newFile.exists()) {
                // renameTo reports failure by returning false rather than throwing.
                if (oldFile.renameTo(newFile)) {
                    System.out.println("Renamed " + oldName + " to " + newName);

                    // Update current scene file reference if renamed
                    if (oldFile.equals(currentSceneFile)) {
                        currentSceneFile = newFile;
                        frame.setTitle("Unison Game Engine - " + currentSceneFile.getName());
                        System.out.println("Updated current scene file reference after rename.");
                    }


                    // Only this node's File changes. Children of a renamed folder keep Files with
                    // the old path until the tree is refreshed.
                    node.setUserObject(newFile); // Update the File object in the node
                    projectFilesTreeModel.nodeChanged(node); // Notify tree model
                } else {
                    JOptionPane.showMessageDialog(frame, "Failed to rename file/folder.", "Error", JOptionPane.ERROR_MESSAGE);
                }
            } else {
                JOptionPane.showMessageDialog(frame, "A file/folder with that name already exists.", "Error", JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    private static void deleteProjectFile(DefaultMutableTreeNode node) {
        if (node == projectFilesRootNode) return; // Cannot delete root

        File fileToDelete = (File) node.getUserObject();
        int choice = JOptionPane.showConfirmDialog(frame,
                "Are you sure you want to delete '" + fileToDelete.getName() + "'?\nThis action cannot be undone.",
                "Confirm Deletion", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

        if (choice == JOptionPane.YES_OPTION) {
            // Check if deleting the currently loaded scene
            boolean deletingCurrentScene = fileToDelete.equals(currentSceneFile);

            boolean deleted;
            if (fileToDelete.isDirectory()) {
                deleted = deleteDirectoryRecursively(fileToDelete);
            } else {
                deleted = fileToDelete.delete();
            }

            if (deleted) {
                System.out.println("Deleted: " + fileToDelete.getAbsolutePath());
                projectFilesTreeModel.removeNodeFromParent(node); // Remove node from tree

                // Load a default scene if the open one was deleted
                if (deletingCurrentScene) {
                    System.out.println("Currently open scene was deleted. Loading default scene...");
                    // This is cleared before loadScene so nothing still refers to the deleted
                    // file.
                    currentSceneFile = null; // Reset before loading demo

                    File demoScene = new File(projectRootDirectory, "demo.scene");
                    if (!demoScene.exists()) {
                        createSceneFile(demoScene); // Create if it doesn't exist
                        // Refresh the tree to show the recreated demo.scene
                        refreshProjectFilesTree();
                    }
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
        // itself be deleted.
        File[] allContents = directoryToBeDeleted.listFiles();
        if (allContents != null) {
            for (File file : allContents) {
                deleteDirectoryRecursively(file);
            }
        }
        // The result reflects only this final delete. If any child could not be removed, the
        // directory is not empty and this returns false.
        return directoryToBeDeleted.delete();
    }


    /**
     * Opens the given folder, or the parent folder of the given file, in the system's file explorer.
     * @param file The file or folder whose location is to be opened.
     */
    private static void openFileLocation(File file) {
        try {
            File directory;
            if (file.isDirectory()) {
                directory = file; // If the object is a folder, open the folder itself
            } else {
                // A relative path with no parent gives null here, which leads to the error dialog.
                directory = file.getParentFile(); // If it's a file, open its parent folder
            }

            if (directory != null && directory.exists()) {
                // Desktop.getDesktop throws UnsupportedOperationException on platforms without
                // desktop support, which is caught below.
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


    private static void handleProjectFilesDoubleClick() {
        // This acts on the selection, not on the clicked location.
        TreePath path = projectFilesTree.getSelectionPath();
        if (path != null) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
            if (node == null) return;

            Object userObject = node.getUserObject();
            if (userObject instanceof File) {
                File file = (File) userObject;
                if (file.isFile()) {
                    String fileName = file.getName().toLowerCase();
                    if (fileName.endsWith(".scene")) {
                        System.out.println("Double-clicked scene file: " + file.getName());
                        loadScene(file); // Load the scene specified by the file
                    } else if (fileName.endsWith(".py") || fileName.endsWith(".png") || fileName.endsWith(".jpg") || fileName.endsWith(".jpeg") || fileName.endsWith(".gif") || fileName.endsWith(".txt")) {
                        // Try to open common file types with the system's default application
                        System.out.println("Attempting to open file with system default: " + file.getName());
                        try {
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

} // End of Main class
