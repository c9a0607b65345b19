/*
 * Shows confirmation dialogs whose buttons and cancel action run caller-supplied callbacks,
 * optionally with a preview of the files involved. File-backed requests are split into a folder
 * plus file names and passed to DialogAsyncTask; plain requests build an AlertDialog here, shown
 * as an overlay window with its title direction set after it appears. The public helpers fill in
 * the title and message, wire the callbacks, and build preview views: a single image or video
 * thumbnail rotated by its EXIF orientation, or a swipeable pager with one indicator dot per page.
 * Two predicates pick the display style from the type string DeleteDateGetter gives for a path.
 */
package com.dravatra.eraser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public class requestDialog {
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
    public static void requestPermissions(Context context, String origin, String summary, final Callable<Void> Positive, final Callable<Void> Negative, final Callable<Void> Cancel,final Callable<Void> neutral,String negativetxt, String Positivetxt,String neutraltxt,String file,ArrayList<String> files) {
        // Unlike requestPermission, the caller supplies the folder and file list directly, and the
        // last argument is false.
        new DialogAsyncTask(context,origin,summary,Positive,Negative,Cancel,neutral,negativetxt,Positivetxt,neutraltxt,file,files,false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static boolean shouldDisplayView(String file){
        // True only for paths DeleteDateGetter classes as "video" or "image", so these are the
        // files that get a visual preview.
        return DeleteDateGetter.PathExtensionToTypes(file).equals("video") || DeleteDateGetter.PathExtensionToTypes(file).equals("image");
    }

    public static boolean shouldListFiles(String file){
        // True only for the "text" and "Item" types.
        return DeleteDateGetter.PathExtensionToTypes(file).equals("text") || DeleteDateGetter.PathExtensionToTypes(file).equals("Item");
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void requestPermission(final Context context, String origin, String summary, final Callable<Void> Positive, final Callable<Void> Negative, final Callable<Void> Cancel,final Callable<Void> neutral,String negativetxt, String Positivetxt,String neutraltxt,String file,boolean isfile) {
        if(isfile) {
            // Splits at the last slash, e.g. "/sdcard/a/b.jpg" gives folder "/sdcard/a" and file
            // "b.jpg", so a single file reaches DialogAsyncTask in the same folder-plus-list form
            // as requestPermissions.
            String folder = file.substring(0,file.lastIndexOf("/"));
            String onlyfile = file.substring(file.lastIndexOf("/") + 1);
            ArrayList<String> files = new ArrayList<>();
            files.add(onlyfile);
            new DialogAsyncTask(context,origin,summary,Positive,Negative,Cancel,neutral,negativetxt,Positivetxt,neutraltxt,folder,files,true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            initializeBuilder(builder, origin, summary);
            setBuildersListeners(builder, Positive, Negative, Cancel,neutral,negativetxt,Positivetxt,neutraltxt);

            final AlertDialog dialog = builder.create();

            // An overlay window type lets the dialog show from a context without an activity
            // window; Android O replaced TYPE_SYSTEM_ALERT with TYPE_APPLICATION_OVERLAY for this.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }

            // Taps outside do not dismiss the dialog; the back key can still cancel it and so run
            // the Cancel callback.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // Runs after show() because the dialog's title view only exists once its content has
            // been created.
            setTitleDirectionAfterShowing(dialog,context);
        }
    }

    public static void setTitleDirectionAfterShowing(AlertDialog dialog,Context applicationContext){
        // The framework's own title view id is looked up by name at runtime.
        int titleId = applicationContext.getResources().getIdentifier( "alertTitle", "id", "android" );
        TextView text = dialog.findViewById(titleId);
        // Both "he" and "iw" are Hebrew language codes, so either makes the title read right to
        // left.
        if(navBarActivity.getLanguagePreference(applicationContext).equals("he") || navBarActivity.getLanguagePreference(applicationContext).equals("iw")){
                text.setLayoutDirection(text.LAYOUT_DIRECTION_RTL);
            }
            else{
                text.setLayoutDirection(text.LAYOUT_DIRECTION_LTR);
            }
    }

    public static View initializeSingleImageView(Context applicationContext, String file,String folder) {
        Bitmap bitmap = null;
        String type = DeleteDateGetter.PathExtensionToTypes(file);
        File imgFile = new  File(folder+"/"+file);

        View view = LayoutInflater.from(applicationContext).inflate(R.layout.imagedialog,null);
        ImageView myImage = view.findViewById(R.id.dialog_imageview);

        // Videos get a generated thumbnail; every other type is decoded as an image file.
        if(type.equals("video")){
            bitmap = ImagesAdapter.createVideoThumbNail(folder+"/"+file);
        }
        else {
            bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        }
        try {
            ExifInterface ei = new ExifInterface(folder+"/"+file);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Log.d("EXIF", "Exif: " + orientation);
            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }
            // If reading EXIF or rotating throws, the catch leaves the bitmap as first decoded and
            // it is still shown.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); // rotating bitmap
        } catch (Exception e) {
        }
        myImage.setImageBitmap(bitmap);
        return view;
    }

    public static View initializeViewPager(final Context applicationContext, ArrayList<String> files, String folder) {
        View view = LayoutInflater.from(applicationContext).inflate(R.layout.viewpager,null);
        ViewPager viewPager = view.findViewById(R.id.viewPager);
        ViewPagerAdapter adapter = new ViewPagerAdapter(applicationContext,files,folder);
        viewPager.setAdapter(adapter);
        // Keeps every page alive, so swiping never rebuilds a page already created.
        viewPager.setOffscreenPageLimit(files.size());
        LinearLayout dotsLayout = view.findViewById(R.id.SliderDots);
        final int dotscount = adapter.getCount();
        final ImageView[] dots = new ImageView[dotscount];

        for(int i = 0; i < dotscount; i++){

            dots[i] = new ImageView(applicationContext);
            dots[i].setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.non_active_dot));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(8, 0, 8, 0);

            dotsLayout.addView(dots[i], params);

        }

        // Page 0 starts selected, and it maps to the last dot.
        dots[dotscount - 1].setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.active_dot));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                for(int dot = 0; dot< dotscount; dot++){
                    dots[dot].setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.non_active_dot));
                }

                // Dots are lit in reverse page order: with 3 pages, position 0 lights dot 2 and
                // position 2 lights dot 0.
                dots[dotscount-1-position].setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.active_dot));


            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        return view;
    }

    /**
     * Each callback's exception is printed and swallowed, so a failing callback does not crash the
     * dialog's click handling.
     */
    public static void setBuildersListeners(AlertDialog.Builder builder, final Callable<Void> Positive, final Callable<Void> Negative, final Callable<Void> Cancel, final  Callable<Void> neutral, String negativetxt, String Positivetxt, String neutraltxt){
        builder.setPositiveButton(Positivetxt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Positive.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        builder.setNegativeButton(negativetxt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Negative.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    Cancel.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // With empty text no neutral button is added, so the neutral callable is never run.
        if(!neutraltxt.equals("")){
            builder.setNeutralButton(neutraltxt, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        neutral.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public static void initializeBuilder(AlertDialog.Builder builder,String origin, String summary){
        builder.setTitle(origin);
        builder.setMessage(summary);
    }
}
