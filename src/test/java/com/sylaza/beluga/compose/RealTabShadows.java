package com.sylaza.beluga.compose;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's own shadows of TabActivity, ActivityGroup, TabHost and TabSpec keep a list of tab
 * specs and never start the tab activities, and the framework's LocalActivityManager needs the
 * device's ActivityThread. Here the tab classes run their own code and LocalActivityManager starts
 * each tab's activity with an ActivityController, as a child of the tab activity (getParent()),
 * following the parent's lifecycle as the real one does in single mode. Use as
 * {@code @Config(shadows = {RealTabShadows.RealTabActivity.class, ...})} (see SHADOWS).
 */
public final class RealTabShadows {
    private RealTabShadows() {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivity {
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(LocalActivityManager.class)
    public static class ControllerLocalActivityManager {
        private static final int CREATED = 1;
        private static final int STARTED = 2;
        private static final int RESUMED = 3;

        @RealObject private LocalActivityManager realObject;

        private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
        private final Map<String, Integer> states = new LinkedHashMap<>();
        private String currentId;
        private int state = CREATED;

        @Implementation
        protected Window startActivity(String id, Intent intent) {
            ActivityController<? extends Activity> controller = children.get(id);
            if (controller == null) {
                Class<? extends Activity> type;
                try {
                    type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException(e);
                }
                controller = Robolectric.buildActivity(type, intent);
                Activity parent = ReflectionHelpers.getField(realObject, "mParent");
                ReflectionHelpers.setField(Activity.class, controller.get(), "mParent", parent);
                ((ShadowActivity) Shadow.extract(controller.get())).setParent(parent);
                ReflectionHelpers.setField(Activity.class, controller.get(), "mEmbeddedID", id);
                controller.create();
                children.put(id, controller);
                states.put(id, CREATED);
            }
            if (currentId != null && !currentId.equals(id)) {
                moveTo(currentId, Math.min(state, STARTED));
            }
            currentId = id;
            moveTo(id, state);
            return controller.get().getWindow();
        }

        private void moveTo(String id, int target) {
            ActivityController<? extends Activity> controller = children.get(id);
            int current = states.get(id);
            if (current < STARTED && target >= STARTED) {
                controller.start();
                controller.postCreate(null);
            }
            if (current < RESUMED && target == RESUMED) {
                controller.resume();
                controller.postResume();
            }
            if (current == RESUMED && target < RESUMED) {
                controller.pause();
            }
            if (current >= STARTED && target < STARTED) {
                controller.stop();
            }
            states.put(id, target);
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return currentId == null ? null : children.get(currentId).get();
        }

        @Implementation
        protected String getCurrentId() {
            return currentId;
        }

        @Implementation
        protected Activity getActivity(String id) {
            ActivityController<? extends Activity> controller = children.get(id);
            return controller == null ? null : controller.get();
        }

        @Implementation
        protected void dispatchCreate(Bundle state) {
        }

        @Implementation
        protected Bundle saveInstanceState() {
            return new Bundle();
        }

        @Implementation
        protected void dispatchResume() {
            state = RESUMED;
            if (currentId != null) {
                moveTo(currentId, RESUMED);
            }
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            state = STARTED;
            if (currentId != null) {
                moveTo(currentId, STARTED);
            }
        }

        @Implementation
        protected void dispatchStop() {
            state = CREATED;
            for (String id : children.keySet()) {
                moveTo(id, CREATED);
            }
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
            for (String id : children.keySet()) {
                moveTo(id, CREATED);
                children.get(id).destroy();
            }
            children.clear();
            states.clear();
            currentId = null;
        }

        @Implementation
        protected void removeAllActivities() {
            dispatchDestroy(true);
        }

        @Implementation
        protected Window destroyActivity(String id, boolean finish) {
            ActivityController<? extends Activity> controller = children.remove(id);
            if (controller == null) {
                return null;
            }
            states.remove(id);
            controller.pause().stop().destroy();
            if (id.equals(currentId)) {
                currentId = null;
            }
            return controller.get().getWindow();
        }
    }
}
