/*
 * Puts folders named v76 (holding an archive file), v12 and v76a under the app's files directory,
 * runs Offline.DATA.start, and waits until v76 and v12 are gone. v76a must survive, so removal is
 * limited to folders that are named exactly as versions.
 */
package fr.talrira.core;

import static org.junit.Assert.assertTrue;

import fr.talrira.AppTestBase;
import fr.talrira.core.json.requests.Offline;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class VersionTest extends AppTestBase {

    @Test
    public void theFirstStartOfANewDataVersionRemovesTheFoldersOfOlderOnes() throws Exception {
        final File files = RuntimeEnvironment.getApplication().getFilesDir();
        final File v76 = new File(files, "v76/offline/data");
        final File v12 = new File(files, "v12");
        final File other = new File(files, "v76a");
        assertTrue(v76.mkdirs() && v12.mkdirs() && other.mkdirs());
        assertTrue(new File(v76, "demo_fr_3.zip").createNewFile());

        // The start-up step that picks the data source and then checks the data version.
        Offline.DATA.start();
        waitUntil("the old folders to go", () -> !new File(files, "v76").exists() && !v12.exists());
        // v76a only begins like a version folder and must be left alone.
        assertTrue(other.exists());
    }
}
