/*
 * Keeps a group of views and makes one of them look selected, radio-button style. Each registered
 * view has its own selected and unselected resources, and text colors for views that are not
 * ImageViews. select restyles only the newly chosen view and the one chosen before it. An
 * arbitrary tag object can be attached to the group.
 */
package com.welvatia.photoeditor.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.util.LinkedList;

public class RadioButtonManager {
    /**
     * Styling for one registered view. ImageViews use the resource ids as their image; other views
     * use them as the background, together with the two text colors.
     */
    class SingleButton {
        View button;
        int unselectedResId;
        int selectedResId;
        int unselectedColor, selectedColor;
    }

    LinkedList<SingleButton> lists = new LinkedList<SingleButton>();
    /**
     * The view most recently passed to select, which is the only one switched back to its
     * unselected look on the next call.
     */
    View mSelected = null;
    Context mContext = null;
    Object mTag;
    public RadioButtonManager() {
    }

    public RadioButtonManager(Context context) {
        mContext = context;
    }

    public void addButton(View button, int unselectedResId,
                          int selectedResId) {
        // -1 is passed as both text colors, which as an ARGB int is opaque white.
        addButton(button, unselectedResId, selectedResId, -1, -1);
    }

    public void addButton(View button, int unselectedResId,
                          int selectedResId, int unselectedColor, int selectedColor) {
        // Registration is by identity: adding the same view again is ignored, and its first
        // resources are kept.
        for (int i = 0; i < lists.size(); ++i) {
            if (lists.get(i).button == button) {
                return;
            }
        }
        SingleButton singleButton = new SingleButton();
        singleButton.button = button;
        singleButton.unselectedResId = unselectedResId;
        singleButton.selectedResId = selectedResId;
        singleButton.unselectedColor = unselectedColor;
        singleButton.selectedColor = selectedColor;
        lists.add(singleButton);
    }

    /**
     * Because the match with the new view is checked first, selecting the current view again just
     * reapplies its selected look. A view that was never registered still becomes mSelected, and
     * the previously selected one gets its unselected look.
     */
    public void select(View button) {
        for (int i = 0; i < lists.size(); ++i) {
            SingleButton singleButton = lists.get(i);
            View b = singleButton.button;
            if (b == button) {
                if (b instanceof ImageView) {
                    ((ImageView) b).setImageResource(singleButton.selectedResId);
                } else {
                    b.setBackgroundResource(singleButton.selectedResId);
                    ((Button) b).setTextColor(singleButton.selectedColor);
                }
            } else if (b == mSelected) {
                if (b instanceof ImageView) {
                    ((ImageView) b).setImageResource(singleButton.unselectedResId);
                } else {
                    b.setBackgroundResource(singleButton.unselectedResId);
                    ((Button) b).setTextColor(singleButton.unselectedColor);
                }
            }
        }
        mSelected = button;
    }

    public View getmSelected() {
        return mSelected;
    }

    /**
     * Only the registrations are removed; mSelected keeps its last value.
     */
    public void clear() {
        lists.clear();
    }

    public void setTag(Object obj) {
        mTag = obj;
    }

    public Object getTag() {
        return mTag;
    }
}
