package dravonix.com.ycanreaderfilemanage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.selvirex.database.dao.BookShelfDao;
import com.selvirex.database.dao.DBBookOpenHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import dravonix.com.ycanreaderfilemanage.global.Func;

/** Test helpers: a clean app state, storage volumes, sample books, and the screen's texts and picture. */
public class AppRun {

    /** Static state lives on between Robolectric tests: the shelf list and the database helper. */
    public static void reset(File externalStorage) {
        FileReaderMain.itemlist = null;
        ReflectionHelpers.setStaticField(DBBookOpenHelper.class, "instance", null);
        ShadowEnvironment.setExternalStorageDirectory(externalStorage.toPath());
    }

    public static void addStorageVolume(File folder) {
        StorageManager storageManager = (StorageManager) context().getSystemService(Context.STORAGE_SERVICE);
        shadowOf(storageManager).addStorageVolume(new StorageVolumeBuilder(folder.getName(), folder, folder.getName(),
                Process.myUserHandle(), "mounted").build());
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity that the manifest names, as Android does. */
    public static ActivityController<? extends Activity> launch(Intent extras) throws ClassNotFoundException {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        if (extras != null)
            intent.putExtras(extras);
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Starts an activity with the intent it was started by, up to its window's focus. */
    public static <T extends Activity> ActivityController<T> start(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup().windowFocusChanged(true);
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Starts the activity that the given one started last, as Android would. */
    public static ActivityController<? extends Activity> startNext(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Hands a finished activity's result back to the activity that started it for one, and ends it. */
    public static void returnResult(Activity from, ActivityController<? extends Activity> finished) {
        ShadowActivity shadow = shadowOf(finished.get());
        IBinder token = finished.get().getWindow().getDecorView().getWindowToken();
        finished.pause().stop().destroy();
        // As Android does on destroy: the windows the activity left open (its popups) go with it.
        WindowManagerGlobal.getInstance().closeAll(token, finished.get().getClass().getName(), "Activity");
        shadowOf(from).receiveResult(finished.get().getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, for work done on the app's own threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        if (!condition.getAsBoolean())
            throw new AssertionError("timed out");
    }

    /** Shelf records for the named files in the folder, written to t_book_bookshelf as the app writes them. */
    public static List<HashMap<String, Object>> shelf(File folder, String... names) throws IOException {
        Func func = new Func(context());
        List<HashMap<String, Object>> items = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            File file = name.endsWith(".pdf") ? pdf(folder, name, 3) : write(new File(folder, name), "text of " + name);
            String type = name.endsWith(".pdf") ? "0" : name.endsWith(".txt") ? "1" : name.endsWith(".epub") ? "2" : "3";
            String cover = func.CreatBmpWithfileinfo(name, type, String.valueOf(i + 1), "");
            items.add(func.newitemdata(i + 1, name.substring(0, name.lastIndexOf('.')), file.getPath(), cover, "-1", 0,
                    Integer.parseInt(type), 0, 0, 0, "00.00"));
        }
        new BookShelfDao(context()).addAllChannel(items);
        return items;
    }

    /** A PDF of the given page count, every page 300 x 400. */
    public static File pdf(File folder, String name, int pages) throws IOException {
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n2 0 obj << /Type /Pages /Count " + pages + " >> endobj\n");
        for (int i = 0; i < pages; i++) {
            pdf.append(i + 3).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 300 400] >> endobj\n");
        }
        return write(new File(folder, name), pdf.append("trailer << /Root 1 0 R >>\n%%EOF\n").toString());
    }

    public static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Every window on the screen, the activity's first. */
    public static List<View> windows() {
        return new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
    }

    /** The view with this id in the newest shown window that has one, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(int id) {
        List<View> windows = windows();
        Collections.reverse(windows);
        for (View window : windows) {
            View view = window.findViewById(id);
            if (view != null)
                return (T) view;
        }
        return null;
    }

    public static void click(int id) {
        find(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The texts of the shown TextViews of every window. */
    public static List<String> screenTexts() {
        List<String> texts = new ArrayList<>();
        for (View window : windows())
            collectTexts(window, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Draws every window where its layout puts it on the screen and saves the picture as PNG. */
    public static void screenshot(Activity activity, File png) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (View window : windows()) {
            Rect frame = new Rect();
            if (window.getLayoutParams() instanceof WindowManager.LayoutParams && window != decor) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window.getLayoutParams();
                Gravity.apply(lp.gravity, window.getWidth(), window.getHeight(), new Rect(0, 0, decor.getWidth(), decor.getHeight()), lp.x, lp.y, frame);
            }
            canvas.save();
            canvas.translate(frame.left, frame.top);
            window.draw(canvas);
            canvas.restore();
        }
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
