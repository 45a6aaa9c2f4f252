/*
 * Image helpers for the app's photo flow: they launch the camera, gallery and crop screens, and
 * decode, rotate, resize, compose and save bitmaps. They also produce circular drawables and load
 * remote images into views. The photo flow runs in this order: getTempFile supplies a file whose
 * Uri goes to showImageOptions, and the picked or taken image can then go to cropImage. Request
 * codes for each screen come back to the calling activity. resizeImageWithOrientation chains EXIF
 * reading, getImageFromPath and resizeImage to give an upright image no larger than 600x600.
 * Decoded bitmaps can be shared with CacheUtils' memory cache under a caller-chosen key.
 */
package com.welvazo.baseilertu.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.widget.CircularProgressDrawable;
import android.util.Log;
import android.widget.ImageView;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.adapter.CustomAdapter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.kentwinder.cropimage.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtils {
    /**
     * Request codes passed to startActivityForResult by showImageOptions and cropImage, so the
     * activity's onActivityResult can tell the camera, gallery and crop results apart.
     */
    public static final  int TAKE_PICTURE = 77;
    public static final  int SELECT_PICTURE = 78;
    public static final int CROP_IMAGE = 79;

    /**
     * A BitmapDrawable hands back its own bitmap; any other drawable is drawn at its intrinsic
     * size onto a new ARGB_8888 bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable d) {
        if (d instanceof BitmapDrawable) {
            return ((BitmapDrawable) d).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(
                d.getIntrinsicWidth(),
                d.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must cover the whole canvas before draw, or the drawable paints at whatever
        // bounds it last had.
        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        d.draw(canvas);

        return bitmap;
    }

    /**
     * Looks up the memory cache first and decodes the file only on a miss, storing the decoded
     * bitmap under cacheKey so later calls skip disk. A missing file gives null and nothing is
     * cached.
     */
    public static Bitmap getBitmap(String cacheKey, String path) {
        Bitmap bitmap = CacheUtils.getBitmapFromMemCache(cacheKey);

        if (bitmap == null) {
            File file = new File(path);

            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                CacheUtils.addBitmapToMemoryCache(cacheKey, bitmap);
            }
        }

        return bitmap;
    }

    public static RoundedBitmapDrawable getRoundedBitmap(Context context, Bitmap bitmap) {
        // The radius is half the longer side, so a 200x100 bitmap gets a corner radius of 100.
        int circularRadius = (bitmap.getWidth() > bitmap.getHeight()) ? bitmap.getWidth() : bitmap.getHeight();
        circularRadius = circularRadius/2;

        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
        circularBitmapDrawable.setCornerRadius(circularRadius);
        circularBitmapDrawable.setAntiAlias(true);

        return circularBitmapDrawable;
    }

    /**
     * Reads the MediaStore orientation column for the Uri. It gives 0 when the query returns no
     * cursor, no row, or a null value, and it closes the cursor once read.
     */
    public static int getImageAngle(Context context, Uri uri) {
        int orientation = 0;

        String[] orientationColumn = { MediaStore.Images.Media.ORIENTATION };
        Cursor cur = context.getContentResolver()
                            .query(uri, orientationColumn, null, null, null);

        if (cur != null) {
            int orientationColumnIndex = cur.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
            if (cur.moveToFirst() && !cur.isNull(orientationColumnIndex)) {
                orientation = cur.getInt(orientationColumnIndex);
            }
            cur.close();
        }

        return orientation;
    }

    /**
     * Decodes the whole file and rotates it by angle degrees. A file that cannot be decoded gives
     * null.
     */
    public static Bitmap getImageFromPath(Context context, String imagePath, int angle) {
        File compImageFile = new File(imagePath);

        Bitmap decodedBitmap = BitmapFactory.decodeFile(compImageFile.getAbsolutePath());
        if (decodedBitmap == null) {
            return null;
        }
        int width = decodedBitmap.getWidth();
        int height = decodedBitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        Bitmap rotatedBitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, width, height, matrix, true);

        // createBitmap can hand back the source itself, for example at angle 0 with the full size.
        // Recycling is skipped then, so the returned bitmap stays usable.
        if (decodedBitmap != rotatedBitmap) {
            decodedBitmap.recycle();
        }

        return rotatedBitmap;
    }

    public static Bitmap resizeImage(Bitmap bitmap, int w, int h) {
        Bitmap resizedBmap = null;

        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            int newWidth = 0;
            int newHeight = 0;


            // Only images that reach the box on some side are scaled; smaller ones keep their
            // size. Images narrower than the box's aspect get height h, others get width w. For
            // example, 1200x800 into 600x600 gives ar 1.5 and a result of 600x400.
            if ((height >= h) || (width >= w)) {
                float ar = ((float) width) / ((float) height);
                if (ar < (float) w / h) {
                    newWidth = (int) (ar * h);
                    newHeight = h;
                } else {
                    newHeight = (int) (w / ar);
                    newWidth = w;
                }
            } else {
                newWidth = width;
                newHeight = height;
            }

            // With filter false the scaling uses nearest-neighbour sampling; a null input skips
            // all of this and gives null.
            resizedBmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
        }

        return resizedBmap;
    }


    /**
     * The EXIF tag alone decides the angle. Only the 90, 180 and 270 rotation values turn the
     * image, and every other orientation, including mirrored ones, gives 0. A file that cannot be
     * decoded leads to null, because getImageFromPath returns null and resizeImage passes it
     * through.
     */
    public static Bitmap resizeImageWithOrientation(Context context, File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());

        ExifInterface oExif = null;

        try {
            oExif = new ExifInterface(file.getPath());
        } catch (IOException e) {
            e.printStackTrace();
        }


        int angle = 0;

        // When the EXIF reader cannot be made, oExif stays null and the image is not turned.
        int orientation = oExif == null ? ExifInterface.ORIENTATION_NORMAL : oExif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                angle = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                angle = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                angle = 270;
                break;
        }

        Bitmap image = getImageFromPath(context, file.getPath(), angle);

        return resizeImage(image, 600, 600);
    }

    /**
     * Overlays the marker, scaled to fit 80% of the background, onto a copy of the background. For
     * example, a 100x100 background and a 200x100 marker give an 80x80 box, an 80x40 marker, and
     * bitmapMarkerX (100-80)/2 = 10, which is used as the offset on both axes.
     */
    public static Bitmap getMarker(Bitmap bitmapBackground, Bitmap bitmapMarker) {
        int bitmapBackWidth  = bitmapBackground.getWidth();
        int bitmapBackHeight = bitmapBackground.getHeight();

        Bitmap scaleBitmapMarker = resizeImage(bitmapMarker, (int)(bitmapBackWidth*0.8), (int)(bitmapBackHeight*0.8));

        int bitmapMarkerX = (bitmapBackWidth - scaleBitmapMarker.getWidth())/2;


        Bitmap bitmapFinal = Bitmap.createBitmap(bitmapBackground.getWidth(), bitmapBackground.getHeight(), bitmapBackground.getConfig());

        Canvas canvas = new Canvas(bitmapFinal);
        canvas.drawBitmap(bitmapBackground, 0, 0, null);
        canvas.drawBitmap(scaleBitmapMarker, bitmapMarkerX, bitmapMarkerX, null);

        return bitmapFinal;
    }


    /**
     * Resizes into the w by h box, writes the result to savePath and returns it. If resizing
     * throws, the original bitmap is returned and nothing is written.
     */
    public static Bitmap saveBitmap(Bitmap bitmap, int w, int h, String savePath) {
        Bitmap resizeBitmap = null;

        try {
            resizeBitmap = resizeImage(bitmap, w, h);
        } catch (Exception e) {
            resizeBitmap = bitmap;
            e.printStackTrace();
            return resizeBitmap;
        }

        try {
            // Parent directories are made from the text before the last '/', so "/a/b/pic.PNG"
            // creates "/a/b".
            File directory = new File( savePath.substring(0, savePath.lastIndexOf('/')));
            directory.mkdirs();

            // Only the text after the last '.' picks the format: "PNG" in any case gives PNG,
            // anything else gives JPEG. The quality of 75 matters only for JPEG, since PNG is
            // lossless.
            String fileExt = savePath.substring(savePath.lastIndexOf('.') + 1);

            // The image is compressed in memory and written in one call. Any failure here is
            // logged only, and the resized bitmap is still returned.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            if (fileExt.equalsIgnoreCase("png")) {
                resizeBitmap.compress(Bitmap.CompressFormat.PNG, 75, bytes);
            } else {
                resizeBitmap.compress(Bitmap.CompressFormat.JPEG, 75, bytes);
            }

            FileOutputStream fo = new FileOutputStream(savePath);

            fo.write(bytes.toByteArray());
            fo.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resizeBitmap;
    }

    /**
     * Returns a file under the app's external files directory in an "ilertu" subfolder, or null
     * when that folder cannot be created. The file itself is not created.
     */
    public static File getTempFile(Activity activity) {
        File moduleDir = activity.getExternalFilesDir("");
        File baseeDir = new File(moduleDir.getAbsoluteFile(), "ilertu");

        if(!baseeDir.exists() && !baseeDir.mkdirs()){
            Log.d("temp file", "failed to create directory");
            return null;
        }

        // The name is the current Unix time in seconds plus "_temp.jpg", so two calls within the
        // same second give the same path.
        return new File(baseeDir.getPath() + File.separator + System.currentTimeMillis()/1000 + "_temp.jpg");
    }

    /**
     * The context must be an Activity, since both choices start an activity for result through it.
     * Item 0 asks the camera app to write into tempUri and reports TAKE_PICTURE. Item 1 opens an
     * image picker and reports SELECT_PICTURE. Item 2 only dismisses the dialog.
     */
    public static void showImageOptions(Context context, AlertDialog alertDialog, final Uri tempUri) {
        final CustomAdapter.Item[] items = {
                new CustomAdapter.Item(Utils.photoMsg(context, "ph_take_photo"), R.drawable.take_photo),
                new CustomAdapter.Item(Utils.photoMsg(context, "ph_gallery"), R.drawable.photo_library),
                new CustomAdapter.Item(Utils.Common(context, "btn_cancel"), 0)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(Utils.photoMsg(context, "title_photo"));

        builder.setAdapter(CustomAdapter.getAdapter(context, items), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();

                switch (item) {
                    case 0: //camera
                        //directly starts the default camera application
                        Intent camera_intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                        camera_intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
                        ((Activity)context).startActivityForResult(camera_intent, ImageUtils.TAKE_PICTURE);

                        break;
                    case 1: //choose library
                        Intent pick_photo = new Intent(Intent.ACTION_PICK);
                        pick_photo.setType("image/*");
                        ((Activity)context).startActivityForResult(pick_photo,ImageUtils.SELECT_PICTURE);
                        break;
                }
            }
        });

        alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * Copies in 1 KB chunks until read returns -1; neither stream is flushed or closed here.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];  // Adjust if you want
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1)
        {
            output.write(buffer, 0, bytesRead);
        }
    }



    /**
     * Starts the CropImage activity on the file with a 1:1 aspect. The result returns to the
     * calling Activity under CROP_IMAGE, so mContext must be an Activity.
     */
    public static void cropImage(Context mContext, File tempFile) {


        Intent in = new Intent(mContext, CropImage.class);
        in.putExtra("image-path",tempFile.getPath());
        in.putExtra("scale",false);
        in.putExtra("aspectX", 1);
        in.putExtra("aspectY", 1);

        ((Activity)mContext).startActivityForResult(in, ImageUtils.CROP_IMAGE);

    }

    /**
     * A spinning progress drawable shows while Glide fetches the URL as a bitmap. Both source and
     * transformed data go to the disk cache, and the result is shown circular through
     * getRoundedImageTarget.
     */
    public static void displayImage(Context mContext, ImageView imageView, String url) {
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(mContext);
        circularProgressDrawable.setStrokeWidth(5f);
        circularProgressDrawable.setCenterRadius(30f);
        circularProgressDrawable.start();

        Glide.with(mContext)
                .load(url)
                .asBitmap()
                .placeholder(circularProgressDrawable)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(getRoundedImageTarget(mContext, imageView))   ;
    }


    public static BitmapImageViewTarget getRoundedImageTarget(@NonNull final Context context, @NonNull final ImageView imageView){

        return new BitmapImageViewTarget(imageView) {
            @Override
            protected void setResource(Bitmap resource) {
                RoundedBitmapDrawable circularBitmapDrawable =
                        RoundedBitmapDrawableFactory.create(context.getResources(), resource);

                circularBitmapDrawable.setCornerRadius(
                        resource.getWidth() > resource.getHeight() ? resource.getWidth()/2 : resource.getHeight()/2
                );
                circularBitmapDrawable.setAntiAlias(true);

                imageView.setImageDrawable(circularBitmapDrawable);
            }
        };
    }


}
