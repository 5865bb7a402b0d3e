package dravonix.com.ycanreaderfilemanage;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/**
 * The app's start (README): the launcher activity from the manifest, started in Robolectric with a
 * storage volume at the folder in -Dstart.storage (none: an empty one). It prints the texts on the
 * screen and saves the screen as target/start.png. Not one of the tests: run it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String storage = System.getProperty("start.storage", "");
        File volume = storage.isEmpty() ? Files.createTempDirectory("storage").toFile() : new File(storage).getAbsoluteFile();
        AppRun.reset(Files.createTempDirectory("sdcard").toFile());
        AppRun.addStorageVolume(volume);
        Activity activity = AppRun.launch(null).get();
        System.out.println("== " + activity.getClass().getName() + ", storage volume " + volume);
        for (String text : AppRun.screenTexts())
            System.out.println(text);
        File png = new File("target/start.png").getAbsoluteFile();
        AppRun.screenshot(activity, png);
        System.out.println("== screenshot: " + png);
    }
}
