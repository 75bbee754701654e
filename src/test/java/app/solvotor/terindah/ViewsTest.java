/*
 * Tests the app's custom views in a real Robolectric activity. The recycler tests add a view twice
 * the screen's width to the activity's content and idle the main looper to run layout. They then
 * read the span count the column grid manager settled on: the given count on a normal screen, a
 * width-based one on an xlarge screen. Other tests check that the detaching recycler view drops
 * its adapter when removed, that the checkbox preference's title may wrap, and that the Glide
 * setup asks for ARGB_8888 decoding.
 */
package app.solvotor.terindah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The grid layout manager, the recycler view, the checkbox preference and the Glide module, each
 * as the host builds and lays it out.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * Built, set up and made visible, so its content view is attached and can be laid out.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();

    /** A recycler twice as wide as the screen, added to the activity's laid-out content. */
    private RecyclerView addRecycler(RecyclerView recyclerView) {
        // Twice the screen width, so on a tablet the width-based span count differs from the given
        // 3.
        int width = 2 * DisplayUtils.getScreenWidth(activity);
        FrameLayout content = activity.findViewById(android.R.id.content);
        content.addView(recyclerView, new FrameLayout.LayoutParams(width, 400));
        return recyclerView;
    }

    private RecyclerView laidOutRecycler() {
        RecyclerView recyclerView = addRecycler(new RecyclerView(activity));
        // Idling the main looper runs the pending measure and layout pass; before it the recycler
        // has no width.
        shadowOf(Looper.getMainLooper()).idle();
        return recyclerView;
    }

    @Test
    public void onPhoneTheGivenSpanCountStays() {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        // The manager is set after layout, and on a normal screen the count passed to its
        // constructor is kept.
        laidOutRecycler().setLayoutManager(manager);
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void onTabletTheSpanCountFollowsTheWidths() {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        laidOutRecycler().setLayoutManager(manager);
        // Twice the screen's width in columns of a third of the screen: six.
        assertEquals(6, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void withNoWidthTheSpanCountIsRecomputedAfterLayout() {
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        // The manager is attached while the recycler is still off screen and has zero width.
        recyclerView.setLayoutManager(manager);
        addRecycler(recyclerView);
        // Before layout there is no width to work from, so the given 3 stands until the idle below
        // lays the view out.
        assertEquals(3, manager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, manager.getSpanCount());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        DetachingRecyclerView recyclerView = new DetachingRecyclerView(activity);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // One item is enough to make the recycler create and attach a child during layout.
                return 1;
            }
        });
        addRecycler(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms the adapter is in place after layout, so the null below can only come from the
        // removal.
        assertNotNull(recyclerView.getAdapter());
        ((ViewGroup) recyclerView.getParent()).removeView(recyclerView);
        assertNull(recyclerView.getAdapter());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need more than one line on a phone screen");
        View view = LayoutInflater.from(activity).inflate(preference.getLayoutResource(),
                new LinearLayout(activity), false);
        // Binds through a test view holder made from the inflated layout, the same step a
        // preference screen performs.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        TextView title = view.findViewById(android.R.id.title);
        // The title must be allowed more than one line, so the long text wraps rather than being
        // cut to one line.
        assertTrue(title.getMaxLines() > 1);
    }

    @Test
    public void glideDecodesAsArgb8888() {
        Glide glide = Glide.get(activity);
        // Reads Glide's private decodeFormat field by reflection. The test depends on that
        // internal field name staying the same.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
