/*
 * Previews a photo and, on save, adds it to the images queued in UploadImageManager. onResume
 * takes the path from engine.mPath, or from the "path" entry of the "data" shared preferences when
 * that is null. It decodes the photo scaled down and turned per EXIF through getImageBitmap and
 * getMatrix, then binds the save button to that bitmap. onSave writes the bitmap to a webp file,
 * reads the bytes back, makes a square thumbnail and inserts an UploadImageInfo into the manager's
 * list. Save and cancel both end in the MS_STATE_NOTICE_SEND_MESSAGE_NO_STACK state.
 */
package com.obnolio.xiaoxuntong.bj.screens.notice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.forum.UploadImageInfo;
import com.obnolio.xiaoxuntong.bj.notice.UploadImageManager;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.ImageTool;
import com.obnolio.xiaoxuntong.bj.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

public class NoticePhotoSaveScreen extends ScreenBase {
	
	/**
	 * Kept so onResume can reach a Context for the shared preferences.
	 */
	private View v;
	
	private Button save_btn = null;
	private Button cancel_btn = null;
	private ImageView photo_iv = null;
    /**
     * Reset on each resume to whichever path was loaded; onSave stores it as the image's uri
     * string.
     */
    private String photoPath = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
	    v = inflater.inflate(R.layout.forum_photo_save, container, false);
	    photo_iv = (ImageView)v.findViewById(R.id.photo_iv);
	    save_btn = (Button)v.findViewById(R.id.save_btn);
	    cancel_btn = (Button)v.findViewById(R.id.cancel_btn);
	    cancel_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Cancel leaves without touching UploadImageManager, so nothing is queued.
				engine.setState(MS_STATE_NOTICE_SEND_MESSAGE_NO_STACK , false);
			}
		});
		return v;
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		photoPath = null;
		Bitmap bitmap = null;
		// engine.mPath takes precedence, and the stored preference is only the fallback; a missing
		// key leaves photoPath null.
		if(engine.mPath == null){
			SharedPreferences sharedLogin=v.getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
			photoPath = sharedLogin.getString("path",null);
		    AppLogger.i("dcc","NoticePhotoSaveScreen onResume photoPath ="+ photoPath);
		    bitmap = getImageBitmap(photoPath);
		}else{
			AppLogger.i("dcc","NoticePhotoSaveScreen onResume engine.mPath ="+ engine.mPath);
			bitmap = getImageBitmap(engine.mPath);
			photoPath = engine.mPath;
		}
		AppLogger.i("dcc","bitmap="+bitmap);
	    // The listener is re-created on every resume, so save always uses the bitmap decoded for
	    // the current path.
	    final Bitmap saveBitmap = bitmap;
	    AppLogger.i("dcc","saveBitmap="+saveBitmap);
	    save_btn.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View view) {
				onSave(saveBitmap);
			}
		});
	    photo_iv.setImageBitmap(bitmap);
	}
	
	public Bitmap getImageBitmap(String path){
		
		Bitmap photoNewBitmap  = null;
		try {
			// 不读入整个图，只读取图片的大小
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int sampleSize = 1;
			int standardWidth = getResources().getDisplayMetrics().widthPixels;//全屏宽度或者更小 标准宽度
			int standardHeight = getResources().getDisplayMetrics().heightPixels;//全屏长度或者更小 标准高度
            // The target edge is the smallest of screen width, screen height and 720.
            standardWidth = Math.min(Math.min(standardWidth, standardHeight),720); //竟可能的限制最大图片的大小=720
			AppLogger.i("dcc","standardWidth="+standardWidth);
			// Example: a 1080x1920 screen gives 720; a 4000x3000 photo gives max(4000/720,
			// 3000/720) = max(5, 4) = 5 by integer division, which the decoder rounds down to a
			// power of two, 4. Images within the target on both sides keep a sample size of 1.
			if (options.outWidth > standardWidth || options.outHeight > standardWidth) {//图片宽度或者长度大于最大宽度
				sampleSize = Math.max(options.outWidth / standardWidth,  options.outHeight / standardWidth);			
			}
			
			AppLogger.i("dcc","GET_CAMERA_PICTURE: sampleSize = " + sampleSize);
			
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inSampleSize = sampleSize;
					
			// The EXIF rotation read from the file is applied through createBitmap, so both the
			// preview and the saved image come out turned upright.
			Matrix matrix = getMatrix(path);
			Bitmap  photoBitmap = BitmapFactory.decodeFile(path, options);			
			AppLogger.i("dcc","getImageBitmap1: photoBitmap = " + photoBitmap);
			 photoNewBitmap = Bitmap.createBitmap(photoBitmap, 0, 0,  photoBitmap.getWidth(),  photoBitmap.getHeight(), matrix, false);
			
			AppLogger.i("dcc","getImageBitmap2: photoNewBitmap = " + photoNewBitmap);
			// createBitmap can return its source unchanged when the matrix is identity and the
			// whole area is copied, so the original is recycled only when a new bitmap was made.
			if(photoBitmap != null 
					&& !photoBitmap.isRecycled() 
					&& !photoBitmap.equals(photoNewBitmap)) {
				photoBitmap.recycle();
				AppLogger.i("dcc","getImageBitmap1: photoBitmap is to be recycle");
			}
			
			
		} catch (Exception e) {
			// Any failure here ends in this catch, and the method then returns null.
			e.printStackTrace();
		}
		return photoNewBitmap;
	}
	
	public Matrix getMatrix(String filePath){
		 Matrix matrix = new Matrix();
	        try {
	            ExifInterface exifReader = new ExifInterface(filePath);
	            // A missing orientation tag reads as -1 and, like normal or mirrored orientations,
	            // leaves the identity matrix; an IOException leaves it as well.
	            int orientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
	            switch(orientation) {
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
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        return matrix;
	}
	

	public void onSave(Bitmap photoBitmap){
		
		ByteArrayOutputStream baos = null;
		try {
			UploadImageManager manager = UploadImageManager.getInstance();
			// A null bitmap, such as one from a failed decode, skips saving but still leaves to
			// the send state below.
			if(photoBitmap != null){//获取拍照图片
				
				// Names the file pic_ followed by the current time down to milliseconds, with a
				// .webp suffix.
				String time = Util.DateToString(new Date(), "yyyyMMddHHmmssSSS");
				String suffix = "webp";
				String fileName = "pic_" + time + "." + suffix;
				String picture = Util.buildUploadAdresses(fileName);
				ImageTool.save(photoBitmap, picture, 90);// 压缩图片,并保存
				File f = new File(picture);
				FileInputStream in = new FileInputStream(f);
				// The file just written is read back whole, so the upload carries the saved,
				// compressed bytes rather than the in-memory bitmap.
				byte[] bitmapByte = new byte[in.available()];
				in.read(bitmapByte);// 二进制数据
				in.close();
				
				int thumbnailDimen = getResources().getDimensionPixelSize(R.dimen.forum_image_thumb_dimen);
				// Equal width and height make extractThumbnail crop and scale the photo to a
				// square of the thumbnail dimension.
				Bitmap sBitmap = ThumbnailUtils.extractThumbnail(photoBitmap, thumbnailDimen, thumbnailDimen); 
				// An empty list is first seeded with a blank UploadImageInfo, so the insert at
				// size - 1 below lands before it; each later photo also goes just before whatever
				// entry is last.
				if(manager.getImageList() != null && manager.getImageList().size() == 0){
					
					 manager.getImageList().add(new UploadImageInfo());
				}
				//这里响应用户拍照的图片保存完毕以后
				UploadImageInfo imageInfo = new UploadImageInfo();
				imageInfo.setData(bitmapByte);		
				imageInfo.setSuffix(suffix);				
			    imageInfo.setThumbnailBitmap(sBitmap);
			    imageInfo.setPickedImage(true);
			    imageInfo.setUriString(photoPath);
			    manager.getImageList().add(manager.getImageList().size() - 1 , imageInfo);	    
			}	    
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				if(baos != null){
					baos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}					
		}
		// Runs whether or not the save succeeded.
		engine.setState(MS_STATE_NOTICE_SEND_MESSAGE_NO_STACK , false);
	}
	
	@Override
	public void handleMessage(Bundle data) {
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	@Override
	public void refresh(boolean init) {
	    
	}
}
