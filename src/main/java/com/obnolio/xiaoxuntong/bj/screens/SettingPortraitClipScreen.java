/*
 * Lets the user pan and pinch-zoom a photo under a square clip frame, then crops, saves and
 * uploads the result as the user's avatar. onResume decodes the image, downsampled and turned
 * upright by its EXIF orientation, from engine.mPath or from a path kept in shared preferences.
 * onWindowFocusChange seeds the shared matrix from the ImageView, and onTouch then edits it.
 * onSave reads that matrix to map the frame onto bitmap pixels, writes a webp file and hands its
 * bytes to doUpdate for sending. refresh(boolean, Object) handles the server reply, storing the
 * avatar only on success, so it relies on onSave having set pictureLocalPath first.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.util.FloatMath;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.UserInfoUpdateNewProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.UserInfo;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.db.SQL_DEF;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.ImageTool;
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.widget.PortraitClipView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

public class SettingPortraitClipScreen extends ScreenBase implements OnTouchListener, OnClickListener, SQL_DEF
{
    private static final String TAG = "SettingPortraitClipScreen";
    ImageView srcPic;
    Button save, cancel;
    PortraitClipView clipview;
    View rootView;
    /**
     * Live transform of srcPic: onTouch changes it on every event and onSave reads its scale and
     * translation to locate the crop.
     */
    Matrix matrix = new Matrix();
    /**
     * Snapshot taken when a gesture starts; each move rebuilds from it, so offsets and scales are
     * measured from the gesture start instead of piling up per event.
     */
    Matrix savedMatrix = new Matrix();

    // 不同状态的表示：
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    int mode = NONE;

    // 定义第一个按下的点，两只接触点的重点，以及出事的距离：
    PointF start = new PointF();
    /**
     * Pinch centre, fixed when the second finger goes down and used as the pivot for every zoom
     * step.
     */
    PointF mid = new PointF();
    /**
     * Finger distance at pinch start; the zoom factor is newDist / oldDist, e.g. fingers going
     * from 100px to 150px apart give 1.5.
     */
    float oldDist = 1f;
    /**
     * Filled by getBarHeight and added by getBitmap to the screenshot crop's y position.
     */
    int statusBarHeight = 0, titleBarHeight = 0;
    
    /**
     * Small copy made after the upload request is sent; it is recycled if the server reports an
     * error.
     */
    private Bitmap thumbnailBitmap;
    /**
     * Set by onSave and written into the user record by refresh on success, so a reply must not be
     * handled before a save.
     */
    private String pictureLocalPath;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.setting_portrait_clip, container, false);
        srcPic = (ImageView)rootView.findViewById( R.id.src_pic );
        save = (Button)rootView.findViewById(R.id.modify_avatar_save);
        save.setOnClickListener(this);
        cancel = (Button)rootView.findViewById( R.id.modify_avatar_cancel );
        cancel.setOnClickListener(this);
        
        return rootView;
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        Bitmap bitmap = null;
        // engine.mPath wins; otherwise the "path" entry of the "data" preferences is used, and if
        // the decode fails getImageBitmap returns null.
        if(engine.mPath == null)
        {
            SharedPreferences sp = rootView.getContext().getSharedPreferences("data",Context.MODE_PRIVATE);
            String path = sp.getString("path", null);
            bitmap = getImageBitmap(path);
        }else
        {
            bitmap = getImageBitmap(engine.mPath);
        }
        
        srcPic.setImageBitmap(bitmap);
        // The touch listener goes on only after the bitmap is set, so gestures always act on the
        // current image.
        srcPic.setOnTouchListener(this);
    }
    
    @Override
    public void onWindowFocusChange()
    {
        // 初始化imgView的图片文件
        Matrix m = srcPic.getImageMatrix();
        srcPic.setScaleType(ScaleType.MATRIX);
        matrix.set(m);
    }

    /**
     * 当imgView上事件触发的时候，转换matrix
     * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        ImageView view = (ImageView)v;
        // ACTION_MASK strips the pointer index bits, so a second finger going down or up matches
        // the POINTER cases whatever its index.
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                // A new touch snapshots the matrix and the finger position that later moves are
                // measured from.
                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());
                AppLogger.d(TAG, "mode=DRAG");
                mode = DRAG;
                break;
            case MotionEvent.ACTION_UP:
            // Lifting any finger ends the gesture; the finger still down cannot drag until a fresh
            // ACTION_DOWN.
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                AppLogger.d(TAG, "mode=NONE");
                break;
            case MotionEvent.ACTION_POINTER_DOWN:    // 手指放上屏幕了
                oldDist = spacing(event);
                AppLogger.d(TAG, "oldDist=" + oldDist);
                // Zoom starts only when the fingers are at least 10px apart; a smaller oldDist
                // would make newDist / oldDist jump wildly.
                if (oldDist > 10f)  // 至少间隔10px
                {
                    savedMatrix.set(matrix);
                    midPoint(mid, event);   
                    mode = ZOOM;
                    AppLogger.d(TAG, "mode=ZOOM");
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG)
                {
                    // The offset is the total movement since the touch began, e.g. a finger going
                    // from (100,200) to (130,180) translates the snapshot by (30,-20).
                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX()-start.x, event.getY()-start.y);
                }
                else if (mode == ZOOM)
                {
                    float newDist = spacing(event);
                    AppLogger.d(TAG, "newDist=" + newDist);
                    if (newDist > 10f)
                    {
                        matrix.set(savedMatrix);
                        float scale = newDist / oldDist;
                        // Scaling about mid keeps the point between the fingers fixed on screen.
                        matrix.postScale(scale, scale, mid.x, mid.y);
                    }
                }
                break;
        }        
        // The matrix is applied after every event, and returning true keeps later MOVE and UP
        // events coming to this listener.
        view.setImageMatrix(matrix);
        return true;
    }    
    
    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.modify_avatar_save)
            onSave();
        else if(v.getId() == R.id.modify_avatar_cancel)
        {
            // Cancel leaves without uploading or changing the stored avatar.
            engine.backToLastState(MS_STATE_USER_INFO);
        }
        
    }
    
    public Bitmap getImageBitmap(String path)
    {
        Bitmap photoBitmap = null;
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // In this pass decodeFile fills only outWidth and outHeight.
            options.inJustDecodeBounds = true;//只是获取图片的长宽等信息，不真正读入内存
            photoBitmap = BitmapFactory.decodeFile(path, options);
            int standardWidth = getResources().getDisplayMetrics().widthPixels;
            int standardHeight = getResources().getDisplayMetrics().heightPixels;
            standardWidth = Math.min(standardWidth, standardHeight);
            // Target side is the smaller screen side, capped at 480.
            standardWidth = Math.min(standardWidth, 480);
            AppLogger.i("dcc", "standardWidth=" + standardWidth);
            int sampleSize = 1;
            // The sample size is the larger side divided by the target, using integer division,
            // e.g. 3000x2000 with target 480 gives 6 and 4, so 6, about 500x333; an image only
            // slightly over the target, e.g. 600, gets 1.
            if (options.outWidth > standardWidth || options.outHeight > standardWidth)
            {
            	int sampleWidth = (int) (options.outWidth / standardWidth);
            	int sampleHeight =(int) (options.outHeight / standardWidth);
            	sampleSize = Math.max(sampleWidth, sampleHeight);
            }
            
            AppLogger.e("dcc", "GET_CAMERA_PICTURE: sampleSize = " + sampleSize);
            
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inSampleSize = sampleSize ;//设置缩放比例
            
            // Rotating by the EXIF orientation in createBitmap makes photos stored sideways show
            // upright.
            Matrix matrix = getMatrix(path);
            photoBitmap = BitmapFactory.decodeFile(path, options);
            photoBitmap = Bitmap.createBitmap(photoBitmap, 0, 0, photoBitmap.getWidth(), photoBitmap.getHeight(), matrix, false);
            
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // Any failure is only logged, and whatever photoBitmap holds, possibly null, is returned.
        return photoBitmap;
    }
    
    public Matrix getMatrix(String filePath)
    {
        Matrix matrix = new Matrix();
        try
        {
            ExifInterface exifInterface;
            exifInterface = new ExifInterface(filePath);
            // A missing tag gives -1, and mirrored orientations also reach default, so both leave
            // the identity matrix.
            int orientation= exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            switch (orientation)
            {
                case ExifInterface.ORIENTATION_NORMAL:
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
                default:
                    break;
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return matrix;
    }
    
    public void onSave()
    {
        BitmapDrawable bd =(BitmapDrawable)srcPic.getDrawable();
        // With no image shown there is nothing to crop, so saving does nothing.
        if (bd == null || bd.getBitmap() == null)
            return;
        /*
         * 获取相对于在使用精准缩放时的bitmap宽度的截图尺寸
         */
        int originalBitmapWidth = bd.getBitmap().getWidth(); // 源bitmap图
        int originalBitmapHeight = bd.getBitmap().getHeight(); 
        int standardWidth = getResources().getDisplayMetrics().widthPixels;
        int standardHeight = getResources().getDisplayMetrics().heightPixels;
        standardWidth = Math.min(standardWidth, standardHeight);
        int rate = 0;
        if(originalBitmapWidth > originalBitmapHeight)
        	rate = originalBitmapWidth / originalBitmapHeight;
        else
        	rate = originalBitmapHeight / originalBitmapWidth;
        AppLogger.d("dcc", "rate=" + rate);
        // 原图的大小坐标
        float[] values = new float[9];
        // Index 0 and 4 hold the x and y scale, 2 and 5 the x and y translation in view pixels.
        matrix.getValues(values);
        float mtrans_x = values[2];
        float mtrans_y = values[5];
        float mscale_x = values[0];
        float mscale_y = values[4];
        // The bitmap's current size on screen, used below to find its right and bottom edges.
        int scaleWidth = (int) (bd.getBitmap().getWidth() * mscale_x); // 精准缩放x轴后的图的示例
        int scaleHeight = (int) (bd.getBitmap().getHeight() * mscale_y); // 精准缩放y轴后的图的示例
        
        boolean isFail = false ;
        ByteArrayOutputStream baos = null;
    	int thumbnailDimen = getResources().getDimensionPixelSize(R.dimen.clip_avatar_dimen);
        
        try
        {
            clipview = (PortraitClipView)rootView.findViewById( R.id.clip );
            //获取截图图片的尺寸
            int clipViewWidth = clipview.getWidth();
            int clipViewHeight = clipview.getHeight();
            // The frame is treated as a square the width of the clip view, centred vertically;
            // e.g. a 720x1000 view leaves 140px above it.
            int heightOffset = (clipViewHeight -clipViewWidth)/2;
            // 按照宽度比频率来确定截图的尺寸
            int clipDimen = (int) (clipViewWidth * 1.0F/mscale_x);
            // 左上左边的尺寸
            int clipPosX = (int) Math.abs(mtrans_x / mscale_x);
            int clipPosY = (int) Math.abs((mtrans_y - heightOffset) / mscale_y);
            
            
            // 巧妙的借助两类坐标系，即屏幕copy bitmap坐标系和原图的原始坐标系
            // 获取剪切框(屏幕copy bitmap )的左上角坐标和宽度，后期根据原bitmap的坐标系和截图框(屏幕copy bitmap )坐标系之间的频率来确定原图bitmap的截图位置
            int left = (int) mtrans_x;
            int top = (int) (mtrans_y - heightOffset); // 只能求理论上的剪切图左上角的y轴的位置
            
            // 下面两个值只能获取因为精准缩放后的理论值
            int right = left + scaleWidth;
            int bottom = top + scaleHeight;
            
            // 根据外层的矩形框的切图是否符合要求,控制是否切图或者精准缩放
            Bitmap fianBitmap;
            // If the bitmap does not fill the whole frame, no crop is taken and the whole bitmap
            // is centre-cropped to a square of the smaller screen side.
            if (left > 0 || top > 0
                    || right < clipViewWidth
                    || bottom < clipViewWidth)
            {
                //单独的精准缩放
            	fianBitmap = bd.getBitmap();
            	fianBitmap = ThumbnailUtils.extractThumbnail(fianBitmap, standardWidth, standardWidth);
            }
            else
            {
            	// Passing the matrix re-applies the user's scale to the cut square, e.g. 480
            	// bitmap pixels at 1.5 come out about 720 pixels wide.
            	fianBitmap = Bitmap.createBitmap(bd.getBitmap(), clipPosX, clipPosY, clipDimen, clipDimen, matrix, false);
            }
            
            if (fianBitmap != null)
            {
                Util.DateToString(new Date(), "yyyyMMddHHmmssSSS");
                String suffix = "webp";
                // A fixed name means each save overwrites the same local file.
                String name = "avatar"+"."+"webp";	//使用固定名称
                pictureLocalPath = Util.buildAvatarAdresses(name);
                
                //头像压缩
                ImageTool.save(fianBitmap, pictureLocalPath, 90);
                boolean result = false ;
                File file;
                // When ImageTool.checkKey accepts the saved path, the bytes come from the path
                // ImageTool.decodeFile returns and that file is deleted after reading; otherwise
                // the saved file is read directly.
                if(ImageTool.checkKey(pictureLocalPath))
                {
                	result = true;
                	String avatarDecode = ImageTool.decodeFile(pictureLocalPath);
                	file = new File(avatarDecode); 
                }else
                {
                	file = new File(pictureLocalPath);
                }
                //读取文件并转为byte数组
                FileInputStream fileInputStream = new FileInputStream(file);
                // The buffer is sized by available() and filled in a single read.
                byte[] bitmapByte = new byte[fileInputStream.available()];
                fileInputStream.read(bitmapByte);
                fileInputStream.close();
                if(result)
                {
                	file.delete();
                }
                
                // The suffix is sent as the file name of the upload request.
                doUpdate(suffix, bitmapByte);
                
                // OPTIONS_RECYCLE_INPUT lets extractThumbnail recycle the source, so the
                // isRecycled check avoids recycling it twice.
                thumbnailBitmap = ThumbnailUtils.extractThumbnail(fianBitmap, thumbnailDimen, thumbnailDimen, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                if (!fianBitmap.isRecycled())
                	fianBitmap.recycle();
            }
        }catch (Exception e)
        {
            // Any failure is only logged: nothing is sent and the screen stays open.
            isFail = true;
            e.printStackTrace();
        }finally 
        {
			try
			{
				if ((null != baos) && isFail)
					baos.close();
			} catch (Exception e2)
			{
				e2.printStackTrace();
			}
		}
    }
    
    /**
     * Rounds the initial size up to a power of two when it is 8 or less, else up to a multiple of
     * 8, e.g. 3 gives 4 and 10 gives 16.
     */
    public int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels)
    {
        int initialSize = computeInitialSampleSize(options, minSideLength,
                maxNumOfPixels);
        
        int roundedSize;
        if (initialSize <= 8)
        {
            roundedSize = 1;
            while (roundedSize < initialSize)
            {
                roundedSize <<= 1;
            }
        } else
        {
            roundedSize = (initialSize + 7) / 8 * 8;
        }
        
        return roundedSize;
    }
    
    private int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels)
    {
        double w = options.outWidth;
        double h = options.outHeight;
        
        // Smallest sample keeping the pixel count at or below maxNumOfPixels, e.g. 4000x3000 with
        // a 1,000,000 limit gives ceil(sqrt(12)) = 4; -1 turns the limit off.
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        // Largest sample keeping both sides at least minSideLength; -1 turns this off and allows
        // up to 128.
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
        
        if (upperBound < lowerBound)
        {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }
        
        if ((maxNumOfPixels == -1) && (minSideLength == -1))
        {
            return 1;
        } else if (minSideLength == -1)
        {
            return lowerBound;
        } else
        {
            return upperBound;
        }
    }
    
    /**
     * Cuts the square frame out of a screenshot of the whole window instead of out of the bitmap.
     */
    private Bitmap getBitmap()
    {
        getBarHeight();
        Bitmap screenShoot = takeScreenShot();

        //内层绘制（照片编辑框）的位置和大小包括边框的宽度
        clipview = (PortraitClipView)rootView.findViewById( R.id.clip );
        int width = clipview.getWidth();

        // The frame's top on screen is its offset inside the clip view plus the status and title
        // bar heights.
        Bitmap finalBitmap = Bitmap.createBitmap(screenShoot , 0 , (clipview.getHeight() - width)/2 + titleBarHeight + statusBarHeight , width, width);
        return finalBitmap;
    }

    private void getBarHeight() {
        // 获取状况条的高度
        Rect frame = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The visible display frame starts just below the status bar, so its top is that bar's
        // height.
        statusBarHeight = frame.top;
        
        // Whatever lies between the status bar and the content view's top is counted as the title
        // bar.
        int contenttop = getActivity().getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();  
        // statusBarHeight是上面所求的状态栏的高度  
        titleBarHeight = contenttop - statusBarHeight;  
  
        AppLogger.v(TAG, "statusBarHeight = " + statusBarHeight + ", titleBarHeight = " + titleBarHeight);  
    }

    private Bitmap takeScreenShot(){
        // view是你需要截图的View
        View view = getActivity().getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        // The decor view's drawing cache holds the rendered window, bars included.
        Bitmap bitmap = view.getDrawingCache();
  
        return bitmap;
    }
    
    /** 
     * 多点触摸 
     */
    @SuppressLint("FloatMath") 
    private float spacing(MotionEvent event) 
    {
    	// Reads pointers 0 and 1, so it needs two fingers down; it is called only on POINTER_DOWN
    	// and in ZOOM mode, which POINTER_UP ends.
    	float x = event.getX(0) - event.getX(1);
    	float y = event.getY(0) - event.getY(1);
    	return FloatMath.sqrt(x * x + y * y);
    }


    /**
     * 计算两个触摸点的中点
     */
    private void midPoint(PointF point, MotionEvent event)
    {
    	// Average of the first two pointers, written into the caller's PointF.
    	float x = event.getX(0) + event.getX(1);
    	float y = event.getY(0) + event.getY(1);
    	point.set(x / 2, y / 2);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    }

    @Override
    public void handleMessage(Bundle bundle)
    {

    }

    @Override
    public void refresh(boolean restart)
    {

    }

    /**
     * Packs the avatar bytes into an info-update request with type 1; if clientPack yields null,
     * nothing is sent.
     */
    private void requestUpdateAvatar(String filename, byte[] content) {
        AppLogger.i("dcc", "requestUpdateAvatar teacher");
        UserInfoUpdateNewProtocol userInfoUpdateNewProtocol = new UserInfoUpdateNewProtocol();
        userInfoUpdateNewProtocol.command = CMD.USER_REQ_INFO_UPDATE_NEW;
        userInfoUpdateNewProtocol.type = 1;
        userInfoUpdateNewProtocol.filename = filename;
        userInfoUpdateNewProtocol.content = content;
        byte[] bytes = userInfoUpdateNewProtocol.clientPack();
        if (bytes != null){
            MSPackage pak = new MSPackage(1, 0L, bytes);
            engine.sendPack(pak);
        }
    }
    
    @Override
    public void refresh(boolean restart, Object data)
    {
    	AppLogger.i("dcc", "refreshed in portrait teacher");
    	// The reply arrives in the Bundle under "pack"; replies of any other protocol skip
    	// straight to leaving the screen.
    	Bundle bundle = (Bundle)data;
    	AbstractProtocol protocol = (AbstractProtocol)bundle.get("pack");
        if(protocol instanceof UserInfoUpdateNewProtocol)
        {
        	UserInfoUpdateNewProtocol upicResp = (UserInfoUpdateNewProtocol)protocol;
        	AppLogger.i("dcc", "SettingPortraitClipScreen handleMessage protocol.errorCode=" +upicResp.errorCode + ", protocol.errorInfo=" +upicResp.errorInfo);
            // Any UserInfoUpdateNewProtocol reply ends the progress shown by doUpdate, whether it
            // succeeded or not.
            cancelInProgress();
            // 成功后再保存到数据库里！
            if (upicResp.errorCode == 0)
            {
                // Only on errorCode 0 are the local file path and the server URL written to the
                // user and saved to the database.
                UserInfo userinfo = UserManager.getInstance().getUserInfo();
                userinfo.setAvatar(pictureLocalPath);
                userinfo.setAvatarUrl(upicResp.avatarURL);
                userinfo.saveUserInfo(MSsqlite.getDb(), false);
            }
            else
            {
                if(thumbnailBitmap!=null&&!thumbnailBitmap.isRecycled())
                {
                	thumbnailBitmap.recycle();
                	thumbnailBitmap = null;
                }
            }
        }
        
        // Every reply, success or failure, returns to the user-info screen.
        engine.backToLastState(MS_STATE_USER_INFO);
    }
        
    @Override
    public void showInProgress(int tip_id, boolean indeterminate, boolean cancelable)
    {
    	// Turns the resource id into text for the string overload.
    	String tip = getString(tip_id);    	
    	showInProgress(tip, indeterminate, cancelable);
    }
    
    private void doUpdate(String suffix, byte[] bitmapByte)
    {
        // Without a network a toast is shown and no progress dialog or request follows, so no
        // reply will come to close the screen.
        boolean isNetworkOpen = Util.isOpenNetwork(engine.getCurActivity());
        if (isNetworkOpen) {
            showInProgress(R.string.tip_avatar_uploading, true, true);
            requestUpdateAvatar(suffix, bitmapByte);
        }else
            Toast.makeText(engine.getCurActivity(), getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
    }
}
