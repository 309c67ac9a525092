/*
 * Checks the file-name helpers against a real temporary directory: collision numbering, extension
 * splitting, character sanitizing and root-relative paths. Only the uniqueness and relative-path
 * checks touch the disk; the extension and sanitize checks work on the strings alone.
 */
package it.ixnenex.tdownloader.download2;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileNameRulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void uniqueFileNameCountsUpInBracketsBeforeTheExtension() throws Exception {
        // A name is returned unchanged until a file of that name exists, so each createNewFile
        // forces the next counter: with clip.mp4 taken the answer is clip[1].mp4, and with
        // clip[1].mp4 also taken it becomes clip[2].mp4.
        File dir = folder.newFolder("Amerigo");
        assertEquals("clip.mp4", TransferUtils.uniqueFileName("clip.mp4", dir));
        new File(dir, "clip.mp4").createNewFile();
        assertEquals("clip[1].mp4", TransferUtils.uniqueFileName("clip.mp4", dir));
        new File(dir, "clip[1].mp4").createNewFile();
        assertEquals("clip[2].mp4", TransferUtils.uniqueFileName("clip.mp4", dir));
    }

    @Test
    public void extensionIsTheTextAfterTheLastDotOfTheName() {
        // Only the last dot of the last path segment counts, so a.tar.gz yields gz and strips to
        // a.tar. A dot in a directory name such as my.folder is not an extension, and neither is a
        // trailing dot with nothing after it.
        assertEquals("gz", FileExtensionUtils.getExtension("/sdcard/Amerigo/a.tar.gz"));
        assertFalse(FileExtensionUtils.hasExtension("/sdcard/my.folder/readme"));
        assertFalse(FileExtensionUtils.hasExtension("name."));
        assertEquals("a.tar", FileExtensionUtils.getNameWithoutExtension("a.tar.gz"));
    }

    @Test
    public void namesLoseForbiddenCharactersAndPathsAreTakenFromTheRootFolder() throws Exception {
        // Each of /, : and ? becomes one underscore, so the length and the .mp4 ending are kept.
        assertEquals("a_b_c_.mp4", FileNameUtils.sanitizeFileName("a/b:c?.mp4"));
        File sub = new File(folder.newFolder("Amerigo", "music"), "song.mp3");
        sub.createNewFile();
        // Amerigo is matched inside the absolute temp path. The result is the file's parent folder
        // beneath it, without the file name, and the Amerigo folder itself maps to "/".
        assertEquals("/music", FileNameUtils.getPathRelativeTo("Amerigo", sub.getAbsolutePath()));
        assertEquals("/", FileNameUtils.getPathRelativeTo("Amerigo", sub.getParentFile().getParent()));
    }
}
