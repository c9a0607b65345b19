/*
 * Shows dated file records as rows with a name, date and thumbnail, and runs a multi-select edit
 * mode whose state lives in static fields of navBarActivity. A long click sets
 * navBarActivity.is_in_edit_mode, reveals the trash, schedule and remove menu icons, and swaps
 * each visible row's click listener from opening the file to toggling that record's isSelected
 * flag. Unselecting the last selected record, or finishing a bulk action, leaves edit mode and
 * puts the opening listener back. The bulk actions first ask for confirmation through
 * requestDialog, except rescheduling from history. A worker thread then collects the selected
 * records and either deletes the files and their log lines, removes only the log lines, or marks
 * the lines temporary and runs date picking again through the service's fileDateGetter. listLock
 * guards walks over currentRecords, and editModeLock wraps each entry into and exit from edit
 * mode.
 */
package com.dravatra.eraser;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.ArgbEvaluator;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

/**
 * display list of files and add click listeners
 * Edit mode is entered by long clicking on one of the records
 * Edit mode irliminates the add file menu icon, and brings in the delete rescheduling removal selection icons
 */

//The Adapter requires a holder
public class ImagesAdapter extends RecyclerView.Adapter<ImagesAdapter.MyViewHolder> {
    /**
     * Backing list used both as adapter positions and as child indices of parent during edit-mode
     * changes; the constructor keeps the caller's list reference, so changes the caller makes show
     * up here.
     */
    public ArrayList<DatedRecord> currentRecords; //initiated in the constructor
    /**
     * Replaced by the parent's context in each onCreateViewHolder call; used for resources, Glide
     * loads, dialogs and starting activities.
     */
    private Context context;
    /**
     * The ViewGroup last passed to onCreateViewHolder; it stays null until the first holder is
     * created, which is why exitEditMode checks it.
     */
    private ViewGroup parent;
    /**
     * Held during binding, while goToEditMode and exitEditMode walk the records, and while
     * unselectInEditMode scans for remaining selections.
     */
    public ReentrantLock listLock = new ReentrantLock();
    /**
     * Wrapped around goToEditMode on a long click and around exitEditMode in exitEditModeUI, so
     * the two transitions do not run at the same time.
     */
    public ReentrantLock editModeLock = new ReentrantLock();

    //initiate with context and cards
    public ImagesAdapter(Context context, ArrayList<DatedRecord> cards) {
        this.context = context;
        currentRecords = cards;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each new holder refreshes context from the RecyclerView, so resource lookups follow the
        // parent's context rather than the one given to the constructor.
        context = parent.getContext();
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rowlayout, parent, false);
        // Row direction follows the stored language preference, so right-to-left languages mirror
        // the row layout.
        navBarActivity.setLayoutDirectionAccordingToLocale(itemView,navBarActivity.getLanguagePreference(context));
        MyViewHolder mh = new MyViewHolder(itemView);
        // Remembered so that the edit-mode transitions can reach the attached rows with
        // getChildAt.
        this.parent = parent;
        return mh;
    }

    /**
     * create a full screen sized thumbnail from a path to a video
     */
    public static Bitmap createVideoThumbNail( String mediaPath) {

        // ThumbnailUtils returns null when it cannot get a frame, and putOverlay passes that null
        // through so binding can fall back to the file icon.
        return ThumbnailUtils.createVideoThumbnail(mediaPath, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
    }

    /**
     * Copies mainImage onto a new ARGB_8888 bitmap of the same size and draws the play icon over
     * it. A null input returns null without touching the resources.
     */
    public Bitmap putOverlay(Bitmap mainImage) {
        if (mainImage == null) return null;
        Bitmap newBitmap = Bitmap.createBitmap(mainImage.getWidth(), mainImage.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(newBitmap);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);


        // The icon is rendered into its own bitmap with bounds equal to the whole thumbnail, so it
        // is stretched to the thumbnail's size; a 640x360 frame gets a 640x360 icon layer.
        Drawable overlayDrawable = context.getResources().getDrawable(R.drawable.ic_video_play_overlay_icon);
        Bitmap overlayBitmap = Bitmap.createBitmap(mainImage.getWidth(),mainImage.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas overlayCanvas = new Canvas(overlayBitmap);
        overlayDrawable.setBounds(0, 0, overlayCanvas.getWidth(), overlayCanvas.getHeight());
        overlayDrawable.draw(overlayCanvas);
        // The frame is drawn first and the overlay second, so the icon sits on top.
        canvas.drawBitmap(mainImage, 0, 0, null);
        canvas.drawBitmap(overlayBitmap, 0, 0, null);
        return newBitmap;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {


        // An empty list returns before the lock is taken, so no lock or unlock happens on this
        // path.
        if(currentRecords.size() == 0)
        {
            Logger.Log("Error","records are 0 and onbind was called");
            return;
        }
        // Held until the end of binding, including the listener setup, so edit-mode transitions
        // cannot walk the list halfway through a bind.
        listLock.lock();
        // Holders are recycled, so a check mark and background left from a previous row are
        // cleared to white.
        if (holder.VMark.getVisibility() == View.VISIBLE) {
            View itemView = holder.itemView;
            itemView.findViewById(R.id.vMarkImage).setVisibility(View.INVISIBLE);
            itemView.setBackgroundColor(Color.WHITE);
        }
        holder.name.setText(currentRecords.get(position).visualName);
        // Cases are tried in order: image by extension, then the downloads filter, then contacts,
        // then video, then a generic icon. An image under the downloads filter therefore shows its
        // picture, not the download icon.
        if (DeleteDateGetter.extensionsToTypes(currentRecords.get(position).type).equals("image")) {
            Glide.with(context).load(currentRecords.get(position).path).into(holder.image);
        } else if (currentRecords.get(position).filter.equals("downloads")) {
            holder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_download_icon));
        } else if (currentRecords.get(position).filter.equals("contacts")) {
            holder.image.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_contact_phone_icon));
        } else if (DeleteDateGetter.extensionsToTypes(currentRecords.get(position).type).equals("video")) {
            // The thumbnail and overlay are built synchronously during bind. Without a thumbnail
            // the row shows the plain file icon.
            Bitmap videoBitmap = putOverlay(createVideoThumbNail(currentRecords.get(position).path));
            if (videoBitmap != null) Glide.with(context).load(videoBitmap).into(holder.image);
            else holder.image.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_some_file_icon));
        }
         else {
            holder.image.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_some_file_icon));
        }
        holder.date.setText(currentRecords.get(position).visualDate);
        //the tag holds the file path, read by standardOnClickListener
        holder.itemView.setTag(currentRecords.get(position).path);
        // A row bound while in edit mode toggles its selection, as goToEditMode sets it up, and
        // shows it.
        DatedRecord record = currentRecords.get(position);
        holder.itemView.setOnClickListener(navBarActivity.is_in_edit_mode ? selectionToggle(record) : standardOnClickListener);
        if (navBarActivity.is_in_edit_mode && record.isSelected) selectInEditMode(holder.itemView, record);

        // Outside edit mode this gives press feedback, fading white to dark gray on ACTION_DOWN
        // and back on ACTION_UP or ACTION_CANCEL. In edit mode it skips the fades so the selection
        // colors stay. Every path returns v.onTouchEvent, so clicks and long clicks still fire.
        holder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (navBarActivity.is_in_edit_mode) return v.onTouchEvent(event);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    animateBackgroundColorChangeForView(v, Color.WHITE, context.getResources().getColor(R.color.colorDarkGray));
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    animateBackgroundColorChangeForView(v, context.getResources().getColor(R.color.colorDarkGray), Color.WHITE);
                }
                return v.onTouchEvent(event);
            }
        });
        // Final copy so the long-click listener can pass this row's view to selectInEditMode.
        final View finalView = holder.itemView;
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long click while already in edit mode is consumed and does nothing, so edit
                // mode is never entered twice.
                if (navBarActivity.is_in_edit_mode) return true;
                editModeLock.lock();
                goToEditMode();
                editModeLock.unlock();
                // Selects the record at the position captured when this row was bound, after
                // goToEditMode has given every attached row a selection toggle.
                selectInEditMode(finalView, currentRecords.get(position));
                return true;
            }
        });
        listLock.unlock();
    }

    /**enters edit mode: shows the edit icons and makes clicks toggle the selection of records*/
    private void goToEditMode()
    {
        // The flag is set first, so rows bound from now on get selection toggles in
        // onBindViewHolder, not the opening listener.
        navBarActivity.is_in_edit_mode = true;
        animateEditMenuIcons();
        listLock.lock();

        for (final DatedRecord record : currentRecords) {
            // Child index is taken to equal the record's index in currentRecords; records without
            // an attached view are skipped here and get their toggle when bound.
            View view = parent.getChildAt(currentRecords.indexOf(record));
            if(view == null) {
                Logger.Log("Debug","found null view when going to editmode");
                continue;
            }
            view.setOnClickListener(selectionToggle(record));
        }
        listLock.unlock();
        // English gets one back-arrow drawable and every other language gets the layered ltr
        // variant as the toolbar navigation icon.
        if (navBarActivity.getLanguagePreference(context).equals("en"))
            navBarActivity.drawerToolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp_icon);
        else
            navBarActivity.drawerToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_ltr_24dp_2_layer);
    }

    /**in edit mode a click selects the record, or unselects it when it is selected*/
    private View.OnClickListener selectionToggle(final DatedRecord record) {
        // The listener closes over the record itself, not a position, so it keeps toggling the
        // same record's flag.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (record.isSelected) unselectInEditMode(v, record);
                else selectInEditMode(v, record);
            }
        };
    }

    /**case in which we leave editmode but don't know what the visual aspect of the animation is*/
    public void exitEditModeUI() {
        // Callable from the worker threads of the bulk actions as well as from unselectInEditMode;
        // the exit itself is handed to FileSystemObserverService.runOnUI and done under
        // editModeLock.
        FileSystemObserverService.runOnUI(new Runnable() {
            @Override
            public void run() {
                editModeLock.lock();
                exitEditMode();
                editModeLock.unlock();
            }
        });
    }

    public void exitEditMode()
    {
        // Cleared before the rows are reset, so rows bound afterwards get standardOnClickListener
        // and the plain touch feedback.
        navBarActivity.is_in_edit_mode = false;
        deanimateEditMenuIcons();
        listLock.lock();

        for (final DatedRecord record : currentRecords) {
            // With no holder created yet there are no rows to reset, so every record is skipped
            // and only the drawer toggle is synced.
            if(parent == null) continue;
            View view = parent.getChildAt(currentRecords.indexOf(record));
            if(view == null) {
                Logger.Log("error","View of index in currentrecords was null");
                continue;
            }
            // Either a visible check mark or a set isSelected flag counts as selected, and such a
            // row fades from gray back to white and hides its mark.
            if ((view.findViewById(R.id.vMarkImage)).getVisibility() == View.VISIBLE || record.isSelected) {//if this view is selected
                animateBackgroundColorChangeForView(view, context.getResources().getColor(R.color.colorGray), Color.WHITE);
                (view.findViewById(R.id.vMarkImage)).setVisibility(View.INVISIBLE);
            }
            record.isSelected = false;
            // Restores the opening behaviour that goToEditMode replaced on this attached row.
            view.setOnClickListener(standardOnClickListener);
        }
        listLock.unlock();
        // Syncs the drawer toggle after goToEditMode put a back arrow in the toolbar's navigation
        // icon.
        navBarActivity.drawerToggle.syncState();
    }

    /**
     * Sets the flag before the visuals, so selectionToggle and getSelectedRecords see the record
     * as selected at once; the row fades white to gray and shows its check mark.
     */
    private void selectInEditMode(View itemView, DatedRecord record) {
        record.isSelected = true;
        animateBackgroundColorChangeForView(itemView, Color.WHITE, context.getResources().getColor(R.color.colorGray));
        (itemView.findViewById(R.id.vMarkImage)).setVisibility(View.VISIBLE);
    }

    /**
     * Reverses selectInEditMode, then scans the whole list. With two records selected, unselecting
     * one returns at the other; unselecting the second finds none and leaves edit mode.
     */
    private void unselectInEditMode(View itemView, DatedRecord record) {
        record.isSelected = false;
        animateBackgroundColorChangeForView(itemView, context.getResources().getColor(R.color.colorGray), Color.WHITE);
        (itemView.findViewById(R.id.vMarkImage)).setVisibility(View.INVISIBLE);
        //leave edit mode when no record is selected anymore
        listLock.lock();
        for (DatedRecord record1 : currentRecords) {
            if (record1.isSelected) {
                // The lock is released before this early return, so each lock in this method has a
                // matching unlock.
                listLock.unlock();
                return;
            }
        }
        listLock.unlock();
        exitEditModeUI();
    }

    /**
     * Blends the background from colorFrom to colorTo over 250 ms with ArgbEvaluator, setting each
     * blended color on the view as the animation updates.
     */
    private void animateBackgroundColorChangeForView(final View view, int colorFrom, int colorTo) {
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(250);

        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                view.setBackgroundColor((Integer) animator.getAnimatedValue());
            }
        });
        colorAnimation.start();
    }

    /**
     * Finds the layouts inside the action views of the trash, schedule and remove items and makes
     * those items visible before animating them in. add_file and exit_auto_silent are hidden while
     * edit mode lasts.
     */
    private void animateEditMenuIcons()
    {
        ArrayList<View> iconViews = new ArrayList<View>();
        MenuItem trashIcon = navBarActivity.iconsMenu.findItem(R.id.trash_icon);
        View trash = trashIcon.getActionView().findViewById(R.id.trash_icon_layout);
        iconViews.add(trash);
        MenuItem scheduleIcon = navBarActivity.iconsMenu.findItem(R.id.schedule_icon);
        View schedule = scheduleIcon.getActionView().findViewById(R.id.schedule_icon_layout);
        iconViews.add(schedule);
        MenuItem deleteNotSchedule = navBarActivity.iconsMenu.findItem(R.id.remove_icon);
        View delete = deleteNotSchedule.getActionView().findViewById(R.id.remove_icon_layout);
        iconViews.add(delete);
        navBarActivity.iconsMenu.findItem(R.id.add_file).setVisible(false);
        navBarActivity.iconsMenu.findItem(R.id.exit_auto_silent).setVisible(false);
        navBarActivity.iconsMenu.findItem(R.id.trash_icon).setVisible(true);
        navBarActivity.iconsMenu.findItem(R.id.schedule_icon).setVisible(true);
        navBarActivity.iconsMenu.findItem(R.id.remove_icon).setVisible(true);
        navBarActivity.mainActivity.setTitleByFilter();
        for (View view : iconViews) {
            navBarActivity.animateViewIn(view, CONSTS.MENU_ICON_ANIMATION_DURATION);
        }
    }

    /**
     * Animates the three edit icons out first and hides their menu items only after the same
     * duration, so the out-animation plays instead of the icons vanishing at once.
     */
    private void deanimateEditMenuIcons()
    {
        ArrayList<View> iconViews = new ArrayList<View>();
        MenuItem trashIcon = navBarActivity.iconsMenu.findItem(R.id.trash_icon);
        View trash = trashIcon.getActionView().findViewById(R.id.trash_icon_layout);
        iconViews.add(trash);
        MenuItem scheduleIcon = navBarActivity.iconsMenu.findItem(R.id.schedule_icon);
        View schedule = scheduleIcon.getActionView().findViewById(R.id.schedule_icon_layout);
        iconViews.add(schedule);
        MenuItem deleteNotSchedule = navBarActivity.iconsMenu.findItem(R.id.remove_icon);
        View delete = deleteNotSchedule.getActionView().findViewById(R.id.remove_icon_layout);
        iconViews.add(delete);
        for (View view : iconViews) {
            navBarActivity.animateViewOut(view, CONSTS.MENU_ICON_ANIMATION_DURATION);
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                navBarActivity.iconsMenu.findItem(R.id.trash_icon).setVisible(false);
                navBarActivity.iconsMenu.findItem(R.id.schedule_icon).setVisible(false);
                navBarActivity.iconsMenu.findItem(R.id.remove_icon).setVisible(false);
                navBarActivity.iconsMenu.findItem(R.id.add_file).setVisible(true);
                // The exit_auto_silent item comes back only when the service is in silent mode and
                // the stored silent preference is false.
                if(FileSystemObserverService.is_in_silent_mode && !FileSystemObserverService.getSilentPreference(context)) {

                    navBarActivity.iconsMenu.findItem(R.id.exit_auto_silent).setVisible(true);
                }
                // The title refresh is skipped when no main activity is set.
                if(navBarActivity.mainActivity != null)
                navBarActivity.mainActivity.setTitleByFilter();
            }
        }, CONSTS.MENU_ICON_ANIMATION_DURATION);
    }

    @Override
    public int getItemCount() {
        return currentRecords.size();
    }

    /**
     * Looks up the type from the path's extension; "a/b.jpg" gives "jpg" and then "image/jpeg".
     * The result is null when MimeTypeMap knows no type for the extension.
     */
    public static String getMimeType(String path){
        String type = null;
        String extension =  MimeTypeMap.getFileExtensionFromUrl(path);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Normal row click, reading the path that onBindViewHolder stored as the row's tag. Contact
     * paths go to contactsHelper; any other path is opened in an external viewer.
     */
    private View.OnClickListener standardOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String path = (String) view.getTag();
            // A contact path "/dir/Name;number.contact" yields the number between the last ';' and
            // the last '.', so a name may hold dots.
            if (path.contains(".contact")) {
                String name = path.substring(path.lastIndexOf(";") + 1, path.lastIndexOf("."));
                contactsHelper.openContact(context, name);
            } else {
                File file = new File((String) view.getTag());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // FileProvider turns the file into a content URI under this authority, which has
                // to match a provider declared in the app manifest, or getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(context,
                        "com.dravatra.eraser.provider",
                        file);
                intent.setDataAndType(photoURI, getMimeType((String)view.getTag()));
                // FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the content URI, and
                // FLAG_ACTIVITY_NEW_TASK allows starting from a context that is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);
            }
        }
    };

    /**
     * Builds the deletion work as a Callable, then returns right after posting it; the work runs
     * later on AsyncTask's thread pool inside a WithLoadingAsyncTask. Each record loses its log
     * line first and then its contact or file.
     */
    public void nonThreadedMultiSelectTrash(final ArrayList<DatedRecord> currentRecords)
    {
        Callable callable = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for(DatedRecord record : currentRecords) {
                    DateLogging.removeLineByPath(record.path);
                    // Records typed ".contact" are removed through contactsHelper by record; every
                    // other record is a file handed to deleterAlarm.delete.
                    if (record.type.equals(".contact")) {
                        contactsHelper.deleteContactByName(context,record);
                    } else {
                        File f = new File(record.path);
                        deleterAlarm.delete(context, f);
                    }
                }

                // After the loop, a running main activity is told to reload by setting
                // shouldUpdate and calling its onResume on the UI side.
                FileSystemObserverService.runOnUI(new Runnable() {
                    @Override
                    public void run() {
                            if(navBarActivity.mainActivity != null) {
                                if(navBarActivity.mainActivity.is_running)
                                {
                                    navBarActivity.shouldUpdate = true;
                                    navBarActivity.mainActivity.onResume();
                                }
                            }
                        }
                    });
                return null;
            }
        };
        final WithLoadingAsyncTask t = new WithLoadingAsyncTask(callable);
        // The task is created here but started from inside runOnUI, since AsyncTask's execute
        // methods are meant to be called on the main thread.
        FileSystemObserverService.runOnUI(new Runnable() {
            @Override
            public void run() {
                t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            }
        });
    }

    /**
     * Localizes the resources before the confirmation dialog is built. The first callback starts a
     * worker that deletes the selected records, leaves edit mode and scrolls the list to the top.
     * The other three callbacks return null with no effect.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void multiSelectedTrash(final Context context, final ArrayList<DatedRecord> records)
    {
        navBarActivity.setLanguage(context,navBarActivity.getLanguagePreference(context));
        requestDialog.requestPermission(context,
                context.getResources().getString(R.string.delete_request),
                context.getResources().getString(R.string.delete_request_text),
                new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        final Thread getRemoves = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Selection is read before exitEditModeUI, because leaving edit
                                // mode clears isSelected on the rows it resets. An empty selection
                                // stops the worker before any deletion.
                                ArrayList<DatedRecord> selectedRecords = getSelectedRecords(records);
                                if(selectedRecords.size() == 0) return;
                                nonThreadedMultiSelectTrash(selectedRecords);
                                exitEditModeUI();
                                MyNestedScrollView scrollView = navBarActivity.mainActivity.findViewById(R.id.rowsScrollView);
                                scrollView.smoothScrollTo(0,0);
                            }
                        });
                        getRemoves.start();

                        return null;
                    }
                }, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        return null;
                    }
                }, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        return null;
                    }
                }, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        return null;
                    }
                }, context.getResources().getString(R.string.negative),
                context.getResources().getString(R.string.positive), "", "", false);
    }

    /**
     * Keeps the records whose isSelected is set, in list order; the result is empty when none is
     * selected, and callers return early in that case.
     */
    private ArrayList<DatedRecord> getSelectedRecords(ArrayList<DatedRecord> records){
        ArrayList<DatedRecord> selectedRecords = new ArrayList<>();
        for(DatedRecord record: records)
        {
            if(record.isSelected) selectedRecords.add(record);
        }
        return selectedRecords;
    }

    /**
     * Same flow as multiSelectedTrash, except that only the dates log lines are removed and the
     * files stay. History and the normal list show different dialog texts but start identical
     * work.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void multiSelectedRemove(final Context context, final ArrayList<DatedRecord> records)
    {
        navBarActivity.setLanguage(context,navBarActivity.getLanguagePreference(context));
        if(navBarActivity.is_in_history) requestDialog.requestPermission(context,
                context.getResources().getString(R.string.expiration_removal_history),
                context.getResources().getString(R.string.expiration_removal_history_text),
                new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        final Thread getRemoves = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ArrayList<DatedRecord> selectedRecords = getSelectedRecords(records);
                                if(selectedRecords.size() == 0) return;
                                nonThreadedMultiSelectedRemoveClick(selectedRecords);
                                exitEditModeUI();
                                MyNestedScrollView scrollView = navBarActivity.mainActivity.findViewById(R.id.rowsScrollView);
                                scrollView.smoothScrollTo(0,0);
                            }
                        });
                        getRemoves.start();

                        return null;
                    }
                }, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        return null;
                    }
                }, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        return null;
                    }
                }, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        return null;
                    }
                }, context.getResources().getString(R.string.negative),
                context.getResources().getString(R.string.positive), "", "", false);
        else requestDialog.requestPermission(context,
                context.getResources().getString(R.string.expiration_removal),
                context.getResources().getString(R.string.expiration_removal_text),
                new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        final Thread getRemoves = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ArrayList<DatedRecord> selectedRecords = getSelectedRecords(records);
                                if(selectedRecords.size() == 0) return;
                                nonThreadedMultiSelectedRemoveClick(selectedRecords);
                                exitEditModeUI();
                                MyNestedScrollView scrollView = navBarActivity.mainActivity.findViewById(R.id.rowsScrollView);
                                scrollView.smoothScrollTo(0,0);
                            }
                        });
                        getRemoves.start();

                        return null;
                    }
                }, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        return null;
                    }
                }, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        return null;
                    }
                }, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        return null;
                    }
                }, context.getResources().getString(R.string.negative),
                context.getResources().getString(R.string.positive), "", "", false);
    }

    /**
     * Removes each record's line from the dates log on AsyncTask's thread pool, then has a running
     * main activity reload; files and contacts are not touched.
     */
    public void nonThreadedMultiSelectedRemoveClick(final ArrayList<DatedRecord> records)
    {
        Callable callable = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for(DatedRecord record: records)
                {
                    DateLogging.removeLineByPath(record.path);
                }
                FileSystemObserverService.runOnUI(new Runnable() {
                    @Override
                    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
                    public void run() {
                        if(navBarActivity.mainActivity != null)
                        {
                            if(navBarActivity.mainActivity.is_running)
                            {
                                navBarActivity.shouldUpdate = true;
                                navBarActivity.mainActivity.onResume();
                            }
                        }
                    }
                });

                return null;
            }
        };
        final WithLoadingAsyncTask t = new WithLoadingAsyncTask(callable);
        FileSystemObserverService.runOnUI(new Runnable() {
            @Override
            public void run() {
                t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            }
        });
    }

    /**
     * From history the reschedule starts at once with no dialog; otherwise it waits for the first
     * dialog callback. The worker thread is stored in the service's rescheduleLock before it
     * starts.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void multiSelectedReschedule(final Context context, final ArrayList<DatedRecord> records)
    {
        navBarActivity.setLanguage(context,navBarActivity.getLanguagePreference(context));
        if(navBarActivity.is_in_history)
        {
            // The stored Thread is the one nonThreadedMultiSelectedReschedule passes to getDates
            // and then parks in a wait that ends only on interruption, so whatever ends the wait
            // must interrupt this stored thread.
            FileSystemObserverService.getReference(context).rescheduleLock =
                    new Thread (new Runnable() {
                @Override
                public void run() {

                    ArrayList<DatedRecord> selectedRecords = getSelectedRecords(records);
                    if(selectedRecords.size() == 0) return;
                    nonThreadedMultiSelectedReschedule(selectedRecords);
                    exitEditModeUI();
                    MyNestedScrollView scrollView = navBarActivity.mainActivity.findViewById(R.id.rowsScrollView);
                    scrollView.smoothScrollTo(0,0);
                }
            });

            // Started only after the field is set, so the reference handed to getDates is already
            // this thread.
            FileSystemObserverService.getReference(context).rescheduleLock.start();
        }
        else requestDialog.requestPermission(context,
                context.getResources().getString(R.string.reschedule_request),
                context.getResources().getString(R.string.reschedule_request_test),
                new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        final Thread getRemoves = new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // The outer thread does not wait for the reschedule thread. It
                                // exits edit mode and scrolls to the top right after starting it,
                                // so the selection, which leaving edit mode clears, is read first.
                                final ArrayList<DatedRecord> selectedRecords = getSelectedRecords(records);
                                FileSystemObserverService.getReference(context).rescheduleLock =
                                        new Thread (new Runnable() {
                                            @Override
                                            public void run() {

                                                // An empty selection ends the reschedule thread
                                                // here, while the outer thread still leaves edit
                                                // mode and scrolls to the top.
                                                if(selectedRecords.size() == 0) return;
                                                nonThreadedMultiSelectedReschedule(selectedRecords);
                                                exitEditModeUI();
                                                MyNestedScrollView scrollView = navBarActivity.mainActivity.findViewById(R.id.rowsScrollView);
                                                scrollView.smoothScrollTo(0,0);
                                            }
                                        });

                                FileSystemObserverService.getReference(context).rescheduleLock.start();
                                exitEditModeUI();
                                MyNestedScrollView scrollView = navBarActivity.mainActivity.findViewById(R.id.rowsScrollView);
                                scrollView.smoothScrollTo(0,0);
                            }
                        });
                        getRemoves.start();

                        return null;
                    }
                }, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        return null;
                    }
                }, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        return null;
                    }
                }, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        return null;
                    }
                }, context.getResources().getString(R.string.negative),
                context.getResources().getString(R.string.positive), "", "", false);
    }

    /**
     * Blocks the calling thread until it is interrupted, so callers run it on their own worker
     * thread. Each record's log line is first switched to a temporary form, getDates then runs on
     * the UI side for all paths, and afterwards each temporary line is either dropped or restored.
     * records must not be empty, since get(0) supplies the type.
     */
    public void nonThreadedMultiSelectedReschedule(ArrayList<DatedRecord> records)
    {
        for(final DatedRecord record: records)
        {
            DateLogging.modifiyPathToTemp(record.path);
        }

        FileSystemObserverService.getReference(context).fileDateGetter.daterPath = "";

        final ArrayList<String> stringHolder = new ArrayList<>();
        for(DatedRecord record: records) stringHolder.add(record.path);
        // Only the first record's type is passed, so a mixed selection is rescheduled under that
        // one extension.
        final String extension = records.get(0).type;
        // Date picking is posted with the collected paths and the stored rescheduleLock thread,
        // while this thread falls through into the wait below.
        FileSystemObserverService.runOnUI(new Runnable() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
            @Override
            public void run() {
                FileSystemObserverService.getReference(context).fileDateGetter.getDates(extension,
                        FileSystemObserverService.getReference(context),
                        FileSystemObserverService.getReference(context),stringHolder,true,
                        FileSystemObserverService.getReference(context).rescheduleLock);
            }
        });
            //wait until this thread is interrupted
            while (!Thread.interrupted())
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)	{
                    e.printStackTrace();
                    break;
                }

        Logger.Log("reschedule","Current history state: " + navBarActivity.is_in_history);
        for(final DatedRecord record: records)
        {
            // When checkIfNonTempRecord reports a non-temporary line for the path, the temporary
            // copy is dropped so only the new line stays.
            if(DateLogging.checkIfNonTempRecord(record.path)) DateLogging.removeTempLineByPath(record.path);
            else
            {
                //no new record was written for this path, so the temp line goes back to the original path
                Logger.Log("reschedule","Setting temps back to normal");
                DateLogging.modifiyTempToPath(record.path);
            }
        }

    }

    /**
     * Caches the row's name and date text views, its thumbnail and its check-mark image. The check
     * mark is brought to the front of its parent so it draws over the other views in the row.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView name, date;
        ImageView image,VMark;
        public MyViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            date = view.findViewById(R.id.date);
            image = view.findViewById(R.id.image);
            VMark = view.findViewById(R.id.vMarkImage);
            VMark.bringToFront();
        }
    }
}
