/*
 * Tests importing an image through the Assets node's popup menu in the scene tree, and copy and
 * paste of the imported object. A real PNG is written to the working directory, imported and
 * checked for its copy in the project, its object and its node. A file named .png that holds text
 * must raise an error dialog and leave the scene unchanged.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.tree.DefaultMutableTreeNode;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Importing images into the Assets node. */
class ImportTest {
    @BeforeEach
    void demo() throws Exception { Editor.demo(); }

    private static void importImage(File file) throws Exception {
        // Run later, because the item opens a modal file chooser; choose completes it and idle
        // lets the import finish.
        JMenuItem item = Editor.item(Editor.popupFor(Editor.sceneTree(), Editor.get("assetsNode")), "Import Image Asset...");
        Editor.clickLater(item);
        Editor.choose("Import Image Asset", file);
        Editor.idle();
    }

    @Test
    void anImportedImageIsCopiedAndAddedUnderAssetsWhichThenTakeAPastedImage() throws Exception {
        File png = new File("rock.png").getAbsoluteFile();
        // A 64 by 32 image, so its width can be told from its height in the object's bounds.
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "png", png);
        importImage(png);
        assertTrue(new File(Editor.PROJECT, "assets/rock.png").isFile());
        // The import selects the new object, named after the file without its extension.
        Main.GameObject rock = Main.selectedObject;
        assertEquals("rock", rock.getName());
        assertEquals(64, rock.getBounds().getWidth());
        DefaultMutableTreeNode assets = Editor.get("assetsNode");
        assertSame(assets, Editor.sceneNode("rock").getParent());

        // Copies the selected rock; pasting on Assets gives "rock Copy", and Edit > Paste with
        // that copy selected gives "rock Copy 2", also under Assets.
        Editor.click(Editor.menu("Edit", "Copy"));
        JMenuItem paste = Editor.item(Editor.popupFor(Editor.sceneTree(), assets), "Paste");
        assertTrue(paste.isEnabled());
        Editor.click(paste);
        assertSame(assets, Editor.sceneNode("rock Copy").getParent());
        Editor.select(Editor.sceneTree(), Editor.sceneNode("rock Copy"));
        Editor.click(Editor.menu("Edit", "Paste"));
        assertSame(assets, Editor.sceneNode("rock Copy 2").getParent());
    }

    @Test
    void aFileThatIsNoImageIsRefused() throws Exception {
        File fake = new File("notes.png").getAbsoluteFile();
        // Text under a .png name, so only the contents can make the import fail.
        Files.writeString(fake.toPath(), "not an image");
        int before = Main.gameObjects.size();
        importImage(fake);
        JLabel message = Editor.find(Editor.dialog("Import Error"), JLabel.class,
                l -> l.getText() != null && l.getText().startsWith("Could not load image"));
        assertTrue(message != null);
        Editor.answer("Import Error", "OK");
        Editor.idle();
        // Nothing was added: the object count is unchanged and no node named "notes" exists.
        assertEquals(before, Main.gameObjects.size());
        assertFalse(Editor.sceneNode("notes") != null);
    }
}
