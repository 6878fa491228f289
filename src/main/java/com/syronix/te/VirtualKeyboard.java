/*
 * Drives an on-screen keyboard whose pages are swiped in one of two pagers: one under the bottom
 * root and one under the right-side "Land" root. Only one root is active at a time, chosen by
 * positionRight. init wires the pagers, adapters and shared button listeners. The adapter then
 * calls onBindView for each page, which records the page view and its type tag and attaches those
 * listeners. Key presses go through processKey, which either handles the key here (layout switch,
 * shift, page jump, scan) or passes the resolved tag to the IVirtualKeyboardListener. Visibility
 * and the bottom/right placement are tracked here and pushed to both roots so that only the active
 * one is shown.
 */
package com.syronix.te;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableLayout;

import androidx.viewpager2.widget.ViewPager2;

import com.syronix.te.ui.ViewSliderAdapter;
import com.syronix.te.utils.ILoggable;
import com.syronix.te.utils.Utils;

import java.util.List;

public class VirtualKeyboard implements ILoggable, ViewSliderAdapter.IViewSliderAdapter {

    private final App app = App.getInstance();
    private IVirtualKeyboardListener listener;
    private ViewSliderAdapter adapter;
    private ViewSliderAdapter adapterLand;
    /**
     * Tags that are handled here instead of being sent to onVirtualKey. CLASSIC is matched, but
     * processSystemKey has no branch for it, so pressing it has no effect.
     */
    private final String[] systemKeys = new String[]{"SCAN", "NUM", "FN", "ASCII", "CLASSIC"};
    private boolean shift;
    /**
     * Set by the long-click listener and cleared on the next touch-up or click; it tells the touch
     * listener to send the long-press variant of the key.
     */
    private boolean longClicked;
    private boolean isVirtualKeyboardAll;
    private String[] layoutNames;

    private View.OnClickListener buttonListener;
    private View.OnLongClickListener buttonListenerLong;
    private View.OnTouchListener buttonListenerTouch;

    /**
     * Logical state only; while a hide animation runs, the root stays on screen after this becomes
     * false.
     */
    private boolean visible = false;

    private ViewPager2 viewPager;
    private ViewPager2 viewPagerLand;

    /**
     * Last page index reported by either pager, used by refreshPager to restore the page after an
     * orientation change.
     */
    private int currentPos = 0;

    private int[] layouts;
    private int[] layoutsLand;
    /**
     * Per page index, filled as pages bind; views holds bottom pages and viewsLand holds
     * right-side pages.
     */
    private View[] views;
    private View[] viewsLand;
    /**
     * Shared by both pagers, so an index keeps the root tag of whichever orientation bound it
     * first; null until bound or when the root has no tag.
     */
    private String[] viewType;

    /**
     * Lazily built by getButtons on first use per page.
     */
    private Button[][] buttonsPort;
    private Button[][] buttonsLand;

    private ViewGroup viewPort;
    private ViewGroup viewLand;

    /**
     * Compared against "auto", "bottom", "right" and "manual"; it only matters while appLandscape
     * is true.
     */
    private String stickTo;
    private boolean lastChecked;
    private boolean lastCheckedRight;
    private boolean lastAppLandscape;
    private boolean appLandscape;
    private boolean positionRight;

    /**
     * Both roots start GONE while visible is false, so the first setVisible(true) reveals exactly
     * one of them. The offscreen limit exceeds the page count so every page stays created and its
     * views entry stays usable. Both limits use layoutIds.length.
     */
    public void init(String[] names, int[] layoutIds, int[] layoutLandIds, ViewGroup root, ViewGroup rootLand, IVirtualKeyboardListener listener, String stickTo, boolean appLandscape) {
        viewPort = root;
        viewPort.setVisibility(View.GONE);
        viewLand = rootLand;
        viewLand.setVisibility(View.GONE);

        isVirtualKeyboardAll = app.getConfig().isVirtualKeyboardAll();

        this.stickTo = stickTo;
        this.appLandscape = appLandscape;

        viewType = new String[layoutIds.length];

        layoutNames = names;
        layouts = layoutIds;
        layoutsLand = layoutLandIds;
        views = new View[layoutIds.length];
        viewsLand = new View[layoutLandIds.length];

        buttonsPort = new Button[layoutIds.length][];
        buttonsLand = new Button[layoutLandIds.length][];

        viewPager = root.findViewById(R.id.viewPager);
        viewPager.setOffscreenPageLimit(layoutIds.length + 1);

        viewPagerLand = rootLand.findViewById(R.id.viewPagerLand);
        viewPagerLand.setOffscreenPageLimit(layoutIds.length + 1);

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int pos) {
                super.onPageSelected(pos);
                onScrolled(false, pos);
            }
        });


        viewPagerLand.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int pos) {
                super.onPageSelected(pos);
                onScrolled(true, pos);
            }
        });

        // createAdapter calls setCurrentItem, which reads positionRight; it is still false here,
        // so the bottom pager is the one selected.
        createAdapter();

        this.listener = listener;

        // A plain click after a long-press first dismisses the popup that the long-press opened.
        // Keys without a String tag are ignored.
        buttonListener = view -> {
            if (longClicked) {
                listener.onPopupHide();
                longClicked = false;
            }
            if (view.getTag() instanceof String) {
                processKey(view.getTag().toString(), false);
            }
        };


        // Shows the shifted label for 3000 ms. Returning true consumes the press, so the click
        // listener does not fire, and the touch listener sends the key on release.
        buttonListenerLong = view -> {
            listener.onPopupShow(getButtonText(view, true), 3000);
            longClicked = true;
            return true;
        };


        // On release after a long-press, sends the long-press variant by calling processKey with
        // longClick true. Returning false leaves normal touch handling intact.
        buttonListenerTouch = (view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP && longClicked) {
                listener.onPopupHide();
                processKey(view.getTag().toString(), true);
                longClicked = false;
            }
            return false;
        };

        checkPosChanged();
    }

    /**
     * With the "all" option enabled in the config, each page change pops up that page's name from
     * layoutNames for 3000 ms.
     */
    private void onScrolled(boolean land, int pos) {
        log("[%s] page scrolled: %d", (land ? "LAND" : "PORT"), pos);
        currentPos = pos;
        if (isVirtualKeyboardAll) {
            try {
                listener.onPopupShow(Utils.format("%s", layoutNames[pos]), 3000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Multi tags have the form "send|sendAlt==label|labelAlt". For example, "y|ENTER==y|ENTER"
     * sends "y", or "ENTER" when shifted or long-pressed.
     */
    private boolean isButtonTagMulti(String tag) {
        return tag.contains("==");
    }

    /**
     * EN and RU switch between the two tables on the current page of the active pager and send
     * nothing. SHIFT toggles shift and then falls through, so the listener also receives "SHIFT".
     */
    private void processKey(String tag, boolean longClick) {
		if (tag.equals("EN") || tag.equals("RU")) {
			int pos = isPositionRight() ? viewPagerLand.getCurrentItem() : viewPager.getCurrentItem();
			TableLayout tableClassic = (isPositionRight() ? viewsLand : views)[pos].findViewById(R.id.tableClassic);
			TableLayout tableKoi8 = (isPositionRight() ? viewsLand : views)[pos].findViewById(R.id.tableKoi8);

			if (tag.equals("EN")) {
				tableKoi8.setVisibility(View.GONE);
				tableClassic.setVisibility(View.VISIBLE);
			} else {
				tableClassic.setVisibility(View.GONE);
				tableKoi8.setVisibility(View.VISIBLE);
			}
			return;
		}

        if (tag.equals("SHIFT")){
            shiftToggle();
        }

        // For a multi tag, the first half picks the key to send. That half must contain "|",
        // because index 1 is read whenever shift or longClick is set.
        String split[] = tag.split("==");
        if (split.length == 2) {
            String keyNoShift[] = split[0].split("\\|");
            tag = (shift || longClick) ? keyNoShift[1] : keyNoShift[0];
        }

        if (isSystemKey(tag)) {
            processSystemKey(tag);
            return;
        }

        listener.onVirtualKey(tag);
    }

    /**
     * NUM, FN and ASCII jump to the page whose root tag matches; SCAN is forwarded to the
     * listener.
     */
    private void processSystemKey(String tag) {
        log("processSystemKey(%s)", tag);
        if (tag.equals("NUM") || tag.equals("FN") || tag.equals("ASCII")) {
            setCurrentItem(tag);
        }
        if (tag.equals("SCAN")) {
            listener.onScanButton();
        }
    }

    /**
     * Selects the first page whose viewType matches. Pages not yet bound have a null type and
     * cannot match; with no match, nothing changes.
     */
    private void setCurrentItem(String tag) {
        for (int i = 0; i < viewType.length; i++) {
            if (viewType[i] != null && viewType[i].equals(tag)){
                setCurrentItem(i, false);
                return;
            }
        }
    }

    private boolean isSystemKey(String tag) {
        for (String k : systemKeys) {
            if (k.equals(tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both adapters report back to this object, and onBindView tells them apart by comparing the
     * adapter reference with adapterLand.
     */
    private void createAdapter() {
        if (adapter == null) {
            adapter = new ViewSliderAdapter(layouts, this);
        }
        if (adapterLand == null) {
            adapterLand = new ViewSliderAdapter(layoutsLand, this);
        }
        viewPager.setAdapter(adapter);
        viewPagerLand.setAdapter(adapterLand);
        setCurrentItem(0, false);
    }

    public void shiftToggle() {
        shiftEnable(!shift);
    }

    /**
     * No-op when the state is unchanged; otherwise it relabels only the page currently shown by
     * the active pager.
     */
    public void shiftEnable(boolean enabled) {
        if (enabled == shift) return;
        shift = enabled;
        updateView();
    }

    public boolean isShift() {
        return shift;
    }

    /**
     * Returns null while the page has not been bound. Otherwise it collects the Button descendants
     * once and then serves them from the cache.
     */
    private Button[] getButtons(boolean land, int pos) {
        if (land) {
            View view = viewsLand[pos];
            if (view == null) return null;
            if (buttonsLand[pos] == null) {
                List<Button> childList = Utils.getChildrenList(view, Button.class);
                buttonsLand[pos] = new Button[childList.size()];
                for (int i = 0; i < childList.size(); i++) {
                    buttonsLand[pos][i] = childList.get(i);
                }
            }
            return buttonsLand[pos];
        } else {
            View view = views[pos];
            if (view == null) return null;
            if (buttonsPort[pos] == null) {
                List<Button> childList = Utils.getChildrenList(view, Button.class);
                buttonsPort[pos] = new Button[childList.size()];
                for (int i = 0; i < childList.size(); i++) {
                    buttonsPort[pos][i] = childList.get(i);
                }
            }
            return buttonsPort[pos];
        }
    }

    private void updateView(boolean land, int pos) {
        Button buttons[] = getButtons(land, pos);
        if (buttons == null) return;
        for (Button button : buttons) {
            updateButtonText(button);
        }
    }

    /**
     * Uses the label half after "=="; for "y|ENTER==y|ENTER" with shift set this returns "ENTER".
     * Non-multi Buttons keep their current text.
     */
    private String getButtonText(View button, boolean shift) {
        String tag = button.getTag().toString();
        String split[] = tag.split("==");
        if (split.length == 2) {
            String[] keyShift = split[1].split("\\|");
            return shift ? keyShift[1] : keyShift[0];
        }
        // An image button has no text of its own, so its tag stands for it.
        return button instanceof Button ? ((Button) button).getText().toString() : tag;
    }

    private void updateButtonText(Button button) {
        button.setText(getButtonText(button, shift));
    }


    @SuppressWarnings("unchecked")
    private void setupView(boolean landscape, int pos, View view) {
        List<Button> buttons;
        List<ImageButton> imageButtons;
        if (view != null) {
            buttons = Utils.getChildrenList(view, Button.class);
            imageButtons = Utils.getChildrenList(view, ImageButton.class);
        } else {
            return;
        }


        // Buttons and ImageButtons are separate classes, so each key is set up by exactly one
        // loop. In the skip test below, && binds before ||, so a key is skipped if it is a single
        // letter other than the y/n keys, or if its tag is not a multi tag.
        for (Button button : buttons) {
            button.setOnClickListener(buttonListener);
            // single-letter keys (except y/n) get no long-press popup
            if (button.getText().length() == 1 && Character.isLetter(button.getText().charAt(0))
                    && !button.getTag().toString().equalsIgnoreCase("y|ENTER==y|ENTER")
                    && !button.getTag().toString().equalsIgnoreCase("n|0==n|0")
                    || !(button.getTag() instanceof String) || !isButtonTagMulti(button.getTag().toString())) {
                continue;
            }
            button.setOnLongClickListener(buttonListenerLong);
            button.setOnTouchListener(buttonListenerTouch);
        }

        for (ImageButton button : imageButtons) {
            button.setOnClickListener(buttonListener);
            if (!(button.getTag() instanceof String) || !isButtonTagMulti(button.getTag().toString())) {
                continue;
            }
            button.setOnLongClickListener(buttonListenerLong);
            button.setOnTouchListener(buttonListenerTouch);
        }

        // Applies the current shift labels to the newly bound page.
        updateView(landscape, pos);
    }

    public void toggle() {
        setVisible(!isVisible());
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        setVisible(visible, true);
    }

    public void show() {
        setVisible(true);
    }

    /**
     * onKeyboardInvalidated fires after every visibility change and every recomputed placement
     * change.
     */
    public interface IVirtualKeyboardListener {
        void onVirtualKey(String keyTag);

        void onPopupShow(String name, int duration);

        void onPopupHide();

        void onScanButton();

        void onKeyboardInvalidated();
    }

    @Override
    public void log(String line, Object... args) {
        App.getInstance().log(this, line, args);
    }

    @Override
    public void logError(String line, Exception e) {
        App.getInstance().logError(this, line, e);
    }

    /**
     * Called by either adapter for each bound page. It applies the configured alpha, stores the
     * view in the array for its orientation, records the type once, and wires the buttons.
     */
    @Override
    public void onBindView(ViewSliderAdapter adapter, View view, int position) {
        boolean landscape = adapterLand == adapter;
        view.setAlpha(app.getConfig().getKeyboardAlpha());
        if (landscape) {
            viewsLand[position] = view;
        } else {
            views[position] = view;
        }
        if (viewType[position] == null) {
            viewType[position] = view.getTag() == null ? null : view.getTag().toString();
        }
        setupView(landscape, position, view);
    }

    private void updateView() {
        int pos = isPositionRight() ? viewPagerLand.getCurrentItem() : viewPager.getCurrentItem();
        updateView(isPositionRight(), pos);
    }

    /**
     * Only the active pager moves; the other one keeps its page.
     */
    public void setCurrentItem(int num, boolean anim) {
        if (!isPositionRight()) {
            viewPager.setCurrentItem(num, anim);
        } else {
            viewPagerLand.setCurrentItem(num, anim);
        }
    }

    /**
     * The inactive root is hidden on every call, even when the state is unchanged. With animation,
     * only the active root is animated; without it, both roots are set directly.
     */
    public void setVisible(boolean visible, boolean animate) {
        if (isPositionRight()) {
            viewPort.setVisibility(View.GONE);
        } else {
            viewLand.setVisibility(View.GONE);
        }
        if (visible == this.visible) {
            return;
        }
        this.visible = visible;
        if (animate) {
            if (isPositionRight()) {
                showHideAnim(viewLand, isVisible());
            } else {
                showHideAnim(viewPort, isVisible());
            }
        } else {
            viewPort.setVisibility((isVisible() && !isPositionRight()) ? View.VISIBLE : View.GONE);
            viewLand.setVisibility((isVisible() && isPositionRight()) ? View.VISIBLE : View.GONE);
        }
        listener.onKeyboardInvalidated();
    }

    /**
     * Hiding keeps the view shown until the slide-out ends and then sets it GONE. Showing sets it
     * VISIBLE at once while the slide-in plays.
     */
    private void showHideAnim(View view, boolean show) {
        if (!show) {
            Animation fadeOut = AnimationUtils.loadAnimation(view.getContext(), isPositionRight() ? R.anim.right_down : R.anim.bottom_down);
            view.startAnimation(fadeOut);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                }
            });
        } else {
            Animation fadeIn = AnimationUtils.loadAnimation(view.getContext(), isPositionRight() ? R.anim.right_up : R.anim.bottom_up);
            view.startAnimation(fadeIn);
            view.setVisibility(View.VISIBLE);
        }
    }

    public boolean isPositionRight() {
        return positionRight;
    }

    /**
     * "manual" or "right" becomes "bottom"; anything else becomes "right". Clearing lastChecked
     * forces checkPosChanged to recompute even without an orientation change.
     */
    public void stickToToggle() {
        if (stickTo.equalsIgnoreCase("manual") || stickTo.equalsIgnoreCase("right")) {
            stickTo = "bottom";
        } else {
            stickTo = "right";
        }
        lastChecked = false;
        checkPosChanged();
    }

    /**
     * Recomputes placement on the first call, after stickToToggle, or when the orientation
     * changed. In portrait it is always bottom. In landscape only "bottom" keeps it at the bottom,
     * while "auto", "right" and "manual" put it on the right. Example: landscape with "bottom"
     * gives false; toggling gives "right", then true, then onPosChanged.
     */
    private void checkPosChanged() {
        if (!lastChecked || lastAppLandscape != appLandscape) {
            boolean orChange = lastAppLandscape != appLandscape;
            {
                lastChecked = true;
                lastAppLandscape = appLandscape;

                this.positionRight = appLandscape;
                if (appLandscape) {
                    if (stickTo.equals("auto")) {
                        positionRight = true;
                    } else if (stickTo.equals("bottom")) {
                        positionRight = false;
                    }
                }
                // Only notifies when the orientation changed or the side actually differs from the
                // last notified side. A first portrait check therefore sends nothing, since every
                // tracked value starts false.
                if (orChange || positionRight != lastCheckedRight) {
                    lastCheckedRight = positionRight;
                    onPosChanged();
                }
            }
        }
    }

    /**
     * Moves a shown keyboard to the other root without animation; when hidden, it only notifies
     * the listener.
     */
    private void onPosChanged() {
        if (isVisible()) {
            viewPort.setVisibility((isVisible() && !isPositionRight()) ? View.VISIBLE : View.GONE);
            viewLand.setVisibility((!isVisible() || !isPositionRight()) ? View.GONE : View.VISIBLE);
        }
        listener.onKeyboardInvalidated();
    }

    public void onAppOrientation(boolean landscape) {
        log("onAppOrientation %s", landscape);
        appLandscape = landscape;
        checkPosChanged();
        refreshPager();
    }

    /**
     * Jumps the active pager to 0 and back to the last selected index, so after a side change the
     * newly active pager shows the same page. Page 0 needs no jump. Each jump may fire
     * onPageSelected and its page-name popup.
     */
    private void refreshPager() {
        final int pos = currentPos;
        if (pos == 0) return;
        setCurrentItem(0, false);
        setCurrentItem(pos, false);
    }
}
