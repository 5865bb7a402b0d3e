package dravonix.com.ycanreaderfilemanage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The tests' common start: a clean app whose external storage and a "books" folder are fresh temporary folders. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class RunsApp {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected File books;

    @Before
    public void resetApp() throws Exception {
        AppRun.reset(tmp.newFolder("sdcard"));
        books = tmp.newFolder("books");
    }
}
