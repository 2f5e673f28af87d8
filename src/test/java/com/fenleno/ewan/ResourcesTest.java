/*
 * Robolectric tests that check the generated R constants against the packaged resources. Each
 * constant must resolve to the package, type and entry its field names; each id must be found in
 * the layout whose range holds it, as the view class its name implies; the other resource kinds
 * must load, and a few colours, styles and the manifest label must hold fixed values. Id ownership
 * rests on FIRST_ID, so adding a layout or an id means updating that table.
 */
package com.fenleno.ewan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /** The first new id (0x7f08....) of each layout, in R.layout's order; dialog_normal brings none. */
    private static final int[] FIRST_ID = {0x00, 0x01, 0x10, 0x1c, 0x1d, 0x20, 0x24, 0x2a, 0x2f, 0x2f, 0x34, 0x37,
            0x45, 0x4d, 0x55, 0x5a, 0x5f, 0x64, 0x68, 0x69, 0x7c, 0x7d, 0x91, 0x98};

    /**
     * Robolectric builds a fresh application for each test instance, so resources come from the
     * packaged build.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Resources res = app.getResources();

    @Test
    public void everyConstantNamesThePackagedResourceOfItsTypeAndName() throws Exception {
        // The nested classes of R are the resource types, so each one's simple name must equal the
        // type name that Resources reports for its constants.
        for (Class<?> type : R.class.getClasses()) {
            for (Field f : type.getFields()) {
                int id = f.getInt(null);
                assertEquals(f.getName(), "com.fenleno.ewan", res.getResourcePackageName(id));
                assertEquals(f.getName(), type.getSimpleName(), res.getResourceTypeName(id));
                assertEquals(f.getName(), res.getResourceEntryName(id));
            }
        }
    }

    @Test
    public void everyLayoutInflatesWithTheIdsOfItsRangeAsTheirKinds() throws Exception {
        Field[] layouts = R.layout.class.getFields();
        // Fails here if a layout is added without a FIRST_ID entry, rather than assigning ids to
        // the wrong layout.
        assertEquals(FIRST_ID.length, layouts.length);
        Map<Integer, View> views = new HashMap<>();
        for (Field f : layouts) {
            View root = LayoutInflater.from(app).inflate(f.getInt(null), null);
            // The key puts the layout's low 16 bits in the high half and the view id's low 16 bits
            // in the low half, so an id reused in two layouts stays distinct. The lookup below
            // builds the key from the FIRST_ID index, so it matches only when each layout's low
            // bits equal its position in R.layout.
            collect(root, views, (f.getInt(null) & 0xffff) << 16);
        }
        for (Field f : R.id.class.getFields()) {
            int id = f.getInt(null), owner = 0;
            // Keeps the last index whose first id is at or below this id. Example: id 0x7f080030
            // has low bits 0x30, and indexes 8 and 9 both start at 0x2f, so owner becomes 9 and
            // index 8 owns no ids.
            for (int i = 0; i < FIRST_ID.length; i++) {
                if (FIRST_ID[i] <= (id & 0xffff)) owner = i;
            }
            View view = views.get((owner << 16) | (id & 0xffff));
            assertNotNull(f.getName() + " in layout " + owner, view);
            assertEquals(f.getName(), kind(f.getName()), view.getClass());
        }
    }

    @Test
    public void everyOtherResourceLoadsAsItsKind() throws Exception {
        for (Field f : R.string.class.getFields()) assertFalse(f.getName(), res.getString(f.getInt(null)).isEmpty());
        // The colour value is discarded; the loop only checks that the lookup does not throw.
        for (Field f : R.color.class.getFields()) res.getColor(f.getInt(null), null);
        for (Field f : R.drawable.class.getFields()) assertNotNull(f.getName(), res.getDrawable(f.getInt(null), null));
        for (Field f : R.anim.class.getFields()) assertNotNull(f.getName(), AnimationUtils.loadAnimation(app, f.getInt(null)));
        for (Field f : R.style.class.getFields()) {
            // Looking up the style throws if it is missing; the TypedArray is recycled right away.
            app.obtainStyledAttributes(f.getInt(null), new int[] {android.R.attr.textColor}).recycle();
        }
    }

    @Test
    public void coloursAndStylesHoldWhatTheirNamesSay() {
        assertEquals(0xFF000000, res.getColor(R.color.ewan_supersdk_black, null));
        assertEquals(0xFFFFFFFF, res.getColor(R.color.ewan_supersdk_white, null));
        assertEquals(0x00000000, res.getColor(R.color.ewan_supersdk_transparent, null));
        TypedArray text = app.obtainStyledAttributes(R.style.ewan_supersdk_button_blod_white_text,
                new int[] {android.R.attr.textColor, android.R.attr.textStyle});
        assertEquals(0xFFFFFFFF, text.getColor(0, 0));
        assertEquals(Typeface.BOLD, text.getInt(1, 0));
        text.recycle();
        for (int dialog : new int[] {R.style.ewan_supersdk_Dialog, R.style.ewan_supersdk_loading_dialog, R.style.supersdk_dialog}) {
            // Each dialog style must set windowIsFloating when applied to a theme.
            assertTrue(themeFlag(dialog, android.R.attr.windowIsFloating));
        }
        assertTrue(themeFlag(R.style.MyTranslucent, android.R.attr.windowIsTranslucent));
        // The style is passed as the default style resource, so the bar must come out determinate
        // with a progress drawable.
        ProgressBar bar = new ProgressBar(app, null, 0, R.style.ewan_supersdk_CustomProgessBarStyle);
        assertFalse(bar.isIndeterminate());
        assertNotNull(bar.getProgressDrawable());
    }

    @Test
    public void manifestLabelsTheApplicationWithItsNameAndIcon() {
        ApplicationInfo info = app.getApplicationInfo();
        assertEquals("com.fenleno.ewan", app.getPackageName());
        assertEquals(res.getString(R.string.app_name), info.loadLabel(app.getPackageManager()).toString());
        // The manifest's icon is stored as a resource id, so it compares directly with the R
        // constant.
        assertEquals(R.drawable.ic_launcher, info.icon);
    }

    /**
     * Applies the style to a fresh theme with force set, then reads the flag; a style lacking the
     * attribute reads as false.
     */
    private boolean themeFlag(int style, int attr) {
        Resources.Theme theme = res.newTheme();
        theme.applyStyle(style, true);
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        boolean on = a.getBoolean(0, false);
        a.recycle();
        return on;
    }

    private static void collect(View view, Map<Integer, View> views, int layout) {
        // Views without an id are not stored, but their children are still walked.
        if (view.getId() != View.NO_ID) views.put(layout | (view.getId() & 0xffff), view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), views, layout);
        }
    }

    /** The class that the last kind word of an id's name gives. */
    private static Class<?> kind(String name) {
        // Trailing digits are dropped before splitting, and words are scanned from the end, so the
        // rightmost known word wins. Example: "ewan_btn_tv2" gives the words ewan, btn, tv and
        // yields TextView.
        String[] words = name.replaceAll("\\d+$", "").split("_");
        for (int i = words.length - 1; i >= 0; i--) {
            switch (words[i]) {
                case "et": return EditText.class;
                case "btn": case "button": case "positiveButton": case "negativeButton": return Button.class;
                case "tv": return TextView.class;
                case "iv": return ImageView.class;
                case "cb": return CheckBox.class;
                case "lv": return ListView.class;
                case "sv": return ScrollView.class;
                case "fl": return FrameLayout.class;
                case "webview": return WebView.class;
                case "bar": return ProgressBar.class;
                case "layout": case "ll": case "background": return LinearLayout.class;
                default:
            }
        }
        // The original name is tested here, so "x_convert_ring1" yields a plain View, while names
        // with no kind word and no such ending default to TextView.
        return name.matches(".*convert_(ring|line)\\d") ? View.class : TextView.class;
    }
}
