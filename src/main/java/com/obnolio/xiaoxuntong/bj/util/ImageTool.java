/*
 * Reads and writes JPEG, PNG and WebP images, choosing the format from the file-name suffix, with
 * an optional header that marks a file as encrypted. load checks that header with checkKey and, if
 * it is present, copies the rest of the file to a temporary file through decodeFile. It then
 * decodes the image: BitmapFactory with EXIF rotation for JPEG and PNG, or libwebp for WebP. It
 * shrinks the result to fit a bound and deletes the temporary copy. save and save2 work the other
 * way: addKey writes the header first, then the bitmap is compressed or WebP-encoded into the same
 * stream, and getRoundedCornerBitmap masks a bitmap to rounded corners.
 */
package com.obnolio.xiaoxuntong.bj.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;

import com.obnolio.fastmem.FastMem;
import com.google.webp.libwebp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageTool 
{
	static {
        // The native webp library is loaded once, when the class initialises, so that it is
        // present before any libwebp call in load or the save methods.
        System.loadLibrary("webp");
    }
	/**
	 * 根据文件名判断文件类型
	 * @param file_name
	 * @return
	 */
	public static ImageType detectTypeByFileName(String file_name)
	{
		ImageType image_type = null;
		if (file_name != null)
		{
			// Lowercasing makes the match case-insensitive. The trailing-underscore forms match
			// the names that save2 writes, so "a.JPG_" gives JPEG. Any other suffix, or a null
			// name, returns null, and load and both save methods treat that as failure.
			file_name = file_name.toLowerCase();
			if (file_name.endsWith("jpg") || file_name.endsWith("jpeg") || file_name.endsWith("jpeg_") || file_name.endsWith("jpg_"))
			{
				image_type = ImageType.JPEG;
			}
			else if (file_name.endsWith("png") || file_name.endsWith("png_"))
			{
				image_type = ImageType.PNG;
			}
			else if (file_name.endsWith("webp") || file_name.endsWith("webp_"))
			{
				image_type = ImageType.WEBP;
			}
		}
		return image_type;
	}
	
	/**
	 * 对文件加密
	 * @param fos
	 * @return
	 */
	public static OutputStream addKey(OutputStream fos)
	{
		// Writes the eight ASCII bytes "OBNOLIO" as a header. checkKey and decodeFile expect
		// exactly these bytes and this length. The stream is returned even if the write failed.
		byte[] key = "OBNOLIO".getBytes();
		try {
			fos.write(key);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fos;
	}
	
	/**
	 * 判断文件是否加密
	 * @param name
	 * @return
	 */
	public static boolean checkKey(String name)
	{
		File file = new File(name);
		byte[] key = "OBNOLIO".getBytes();
		// The buffer is sized to the header that addKey writes, so at most that many bytes are
		// read from the start of the file.
		byte[] head = new byte[key.length];
		boolean nFlag= true;
		try{
			FileInputStream is = new FileInputStream(file);
			is.read(head);
			// Compares byte by byte and stops at the first mismatch. nFlag starts true, so only a
			// mismatch makes the result false.
			for(int i=0; i<head.length; i++)
			{
				if(key[i] != head[i])
				{
					nFlag = false;
					break;
				}
			}
			if(is!=null)
			{
				is.close();
			}
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}
		return nFlag;
	}
	
	/**
	 * 对心信通的加密文件进行解密
	 * @param name
	 * @return 解密后文件的路径
	 */
	public static String decodeFile(String name)
	{
		// The suffix keeps its dot, so "pic.jpg" becomes "picdecode.jpg". A name without a dot
		// makes substring throw.
		String temp_format = name.substring(name.lastIndexOf("."));
		String decode_name = name.replace(temp_format, "decode" + temp_format);
		//先跳过文件头部的key，再复制剩余内容即为源文件
		File dir_file = new File(name);
		try {
			FileInputStream fis = new FileInputStream(dir_file);
			File dir_decodefile = new File(decode_name);
			dir_decodefile.createNewFile();
			FileOutputStream fos = new FileOutputStream(dir_decodefile);
			byte[] key = "OBNOLIO".getBytes();
			fis.read(key);// 从输入流中把key读取完
			byte[] data = new byte[8192];
			// Copies in 8192-byte chunks until read returns -1 at the end of the stream.
			while (true) {
				int n = fis.read(data);
				if (n < 0) {
					break;
				}
				fos.write(data, 0, n);
			}
			fos.flush();
			fos.close();
			fis.close();

			return decode_name;

		} catch (IOException e) {
			e.printStackTrace();
		}
		return decode_name;
	}
	
	/**
	 * 通过指定的地址加载一个bitmap
	 * @param path path of the file
	 * @return bitmap if loading succeeded, otherwise, null is returned. 
	 */
	public static Bitmap load(String path)
	{
		return load(path, null);
	}

	/**
	 * 通过指定的路径加载图片，并调整图片的大小。
	 * @param path path of the file
	 * @param max_size 最大长度
	 * @return bitmap 图片如果大小超过最大长度，将调整为最大长度。
	 */
	public static Bitmap load(String path, int max_size)
	{
		// A max_size of zero or less means no bound. Otherwise it becomes a square bound, so 800
		// gives 800x800.
		return max_size > 0 ? load(path, new Point(max_size, max_size)) : load(path, null);
	}
	
	/**
	 * 通过指定大小加载图片
	 * @param path path of the file
	 * @param bound_size 图片边界
	 * @return bitmap 图片如果大小超过指定边界，将调整为边界大小。
	 */
	public static Bitmap load(String path, Point bound_size) 
	{
		if (path == null)
		{
			return null;
		}
		
		ImageType image_type = detectTypeByFileName(path);
		if (image_type == null)
		{
			return null;
		}
		
		boolean is_delete_file = false;
		// An encrypted file is decoded through a temporary copy. From here on, path names that
		// copy, so both the decoding below and the delete at the end work on it and leave the
		// encrypted file alone.
		if (checkKey(path))
		{
			is_delete_file  = true;
			path = ImageTool.decodeFile(path);
		}

		Bitmap bitmap = null;
		int image_width = 0;
		int image_height = 0;
		
		switch (image_type)
		{
			case JPEG:
			case PNG :
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first pass reads only the dimensions into options. If it reports a width or
				// height of zero or less, decoding is skipped and bitmap stays null.
				options.inJustDecodeBounds = true;
				bitmap = BitmapFactory.decodeFile(path, options);
				if (options.outHeight > 0 && options.outWidth > 0)
				{
					options.inJustDecodeBounds = false;
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					options.inPurgeable = true;
					options.inInputShareable = true;

					if (bound_size != null && (options.outWidth > bound_size.x || options.outHeight > bound_size.y))
					{
						// Integer division, taking the larger factor. A 4000x3000 image in a
						// 1000x1000 bound gives 4 and 3, so the sample size is 4. The result is
						// still fitted to the bound further down.
						int size_w = options.outWidth / bound_size.x;
						int size_h = options.outHeight / bound_size.y;
						int sample_size = size_w > size_h ? size_w : size_h;
						options.inSampleSize = sample_size;
					}
					int exifOrientation = 0; // 旋转角度

					try
					{
						ExifInterface exif = new ExifInterface(path);
						exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

						// EXIF orientation codes are turned into degrees. Any other code, and a
						// failed EXIF read, leave 0, which skips the rotation.
						switch (exifOrientation)
						{
							case ExifInterface.ORIENTATION_ROTATE_90:
								exifOrientation = 90;
								break;
							case ExifInterface.ORIENTATION_ROTATE_180:
								exifOrientation = 180;
								break;
							case ExifInterface.ORIENTATION_ROTATE_270:
								exifOrientation = 270;
								break;
							default:
								exifOrientation = 0;
								break;
						}
					}
					catch (IOException x)
					{
						x.printStackTrace();
					}
					
					File src = new File(path);
					FileInputStream fis = null;
					try
					{
						fis = new FileInputStream(src);
					}
					catch (FileNotFoundException e)
					{
						e.printStackTrace();
					}
					if (fis != null)
					{
						bitmap = BitmapFactory.decodeStream(fis, null, options);
						if (bitmap != null && exifOrientation > 0)
						{
							Matrix matrix = new Matrix();
							matrix.setRotate(exifOrientation);
							// The rotated copy replaces the decoded bitmap. The first bitmap is
							// recycled only when the copy was actually made.
							Bitmap tempBitmap = Bitmap.createBitmap(bitmap, 0, 0, options.outWidth, options.outHeight, matrix, true);
							if (tempBitmap != null)
							{
								bitmap.recycle();
								bitmap = tempBitmap;
							}
						}
						try
						{
							fis.close();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
				}
				break;
			}
			case WEBP:
			{
				File src = new File(path);
				if (src.isFile() && src.canRead())
				{
					FileInputStream fis = null;
					byte[] buffer = null;

					try
					{
						fis = new FileInputStream(src);
						// The whole file is read into one buffer whose size comes from
						// available().
						buffer = new byte[fis.available()];
						fis.read(buffer);

					}
					catch (FileNotFoundException e)
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					finally
					{
						try
						{
							if (fis != null)
							{
								fis.close();
							}
						}
						catch (IOException e)
						{
						}
					}

					if (buffer != null)
					{
						int[] bm_w = new int[1];
						int[] bm_h = new int[1];
						// libwebp writes the decoded width and height into bm_w[0] and bm_h[0].
						// The bytes are turned into int pixels for createBitmap, and an empty
						// pixel array makes load return null at once.
						byte[] bm_buffer = libwebp.WebPDecodeBGRA(buffer, buffer.length, bm_w, bm_h);
						int[] pixels = FastMem.bytes2Ints(bm_buffer);
						if (pixels.length == 0)
						{
							return null;
						}
						bitmap = Bitmap.createBitmap(pixels, bm_w[0], bm_h[0], Bitmap.Config.ARGB_8888);
					}
				}
				break;
			}
		}
		
		if (bitmap != null)// 切割图片
		{
			boolean is_extract_thumb = false;
			if (bound_size != null)
			{
				// Scales to fit inside the bound and keeps the aspect ratio. A 1000x500 bitmap in
				// a 400x400 bound gives a ratio of min(0.4, 0.8) = 0.4, so 400x200.
				if (bitmap.getWidth() > bound_size.x || bitmap.getHeight() > bound_size.y)
				{
					image_width = Math.min(bitmap.getWidth(), bound_size.x);
					image_height = Math.min(bitmap.getHeight(), bound_size.y);
					
					float ratio = Math.min(
					                  (float)image_width / (float)bitmap.getWidth(),
					                  (float)image_height / (float)bitmap.getHeight()
					              );
					
					image_width = (int)(bitmap.getWidth() * ratio);
					image_height = (int)(bitmap.getHeight() * ratio);
					
					is_extract_thumb = true;
				}
			}
			if (is_extract_thumb)
			{
				// OPTIONS_RECYCLE_INPUT recycles the larger bitmap once the thumbnail has been
				// made.
				bitmap = ThumbnailUtils.extractThumbnail(bitmap, image_width, image_height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
			}
		}
		// Deletes only the temporary decoded copy, because path was reassigned when the file was
		// decoded.
		if (is_delete_file)
		{
			File src = new File(path);// 删除解密后产生的临时文件
			src.delete();
		}
		return bitmap;
	}

	/**
	 * 保存图片到文件
	 * @param bitmap 要保存的图片
	 * @param path 存放图片的路径
	 * @param quality 压缩质量。取值0～100, webp取值100及以上时使用无损压缩
	 * @return  boolean  true if the image was saved, 否则返回false
	 */
	public static boolean save(Bitmap bitmap, String path, int quality)
	{
		return save(bitmap, path, quality, false);
	}
	/**
	 * The second argument is passed as the directory and the third as the file name, unencrypted.
	 */
	public static boolean save2(Bitmap bitmap, String path, String key, int quality)
	{
		return save2(bitmap, path, key, quality, false);
	}
	/**
	 * 保存图片到文件，文件名后追加"_"
	 * @param bitmap 要保存的图片
	 * @param dir 存放图片的目录
	 * @param path 图片文件名
	 * @param quality 压缩质量。取值0～100, webp取值100及以上时使用无损压缩
	 * @param encrypted 是否加密。（是否在文件头部加入字符串"OBNOLIO"）
	 * @return  boolean true if the image was saved, 否则返回false
	 */
	public static boolean save2(Bitmap bitmap, String dir, String path, int quality, boolean encrypted)
	{
		if (bitmap == null || dir == null || quality < 0) 
		{
			return false;
		}
		
		// The type is read from the name before the underscore is added, so "a.png" is written as
		// the file "a.png_" with type PNG.
		ImageType image_type = detectTypeByFileName(dir+"/"+path);
		if (image_type == null)
		{
			return false;
		}
		
		File file = new File(dir,path+"_");
		boolean need_remove_file = false;
		try 
		{
			if (file.exists()) 
			{
				need_remove_file = true;
			}
			else
			{
				need_remove_file = file.createNewFile();
			}
		}
		catch (IOException x) 
		{
			x.printStackTrace();
		}
		// need_remove_file is true when the file already existed or was just created. If creation
		// fails, the method returns false before any stream is opened.
		if (!need_remove_file)
		{
			return false;
		}
		FileOutputStream fos = null;
		try 
		{
			fos = new FileOutputStream(file);
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}
		if (fos == null)
		{
			return false;
		}

		// 给文件加密
		if (encrypted) 
		{
			// The header goes in before any image bytes so that checkKey finds it at the very
			// start of the file.
			fos = (FileOutputStream) addKey(fos);
		}
		
		switch (image_type)
		{
			case JPEG:
			{
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
				break;
			}
			case PNG:
			{
				bitmap.compress(Bitmap.CompressFormat.PNG, quality, fos);
				break;
			}
			case WEBP:
			{
				int image_w = bitmap.getWidth();
				int image_h = bitmap.getHeight();
				// getPixels fills one int per pixel, row by row. The stride image_w << 2 is four
				// bytes per pixel, so an image 100 pixels wide gives 400 bytes a row.
				int[] pixels = new int[image_w * image_h];
				bitmap.getPixels(pixels,0,image_w,0,0,image_w,image_h);
				byte[] image_buffer = FastMem.ints2Bytes(pixels);
				if (image_buffer == null)
				{
					break;
				}
				
				byte[] webp_buffer = null;
				// A quality of 100 or more switches to lossless encoding; below that, the quality
				// is passed to the lossy encoder.
				if (quality < 100)
				{
					webp_buffer = libwebp.WebPEncodeBGRA(image_buffer, image_w, image_h, image_w << 2, quality);
				}
				else
				{
					webp_buffer = libwebp.WebPEncodeLosslessBGRA(image_buffer, image_w, image_h, image_w << 2);
				}
				if (webp_buffer == null)
				{
					break;
				}
				
				try 
				{
					fos.write(webp_buffer, 0, webp_buffer.length);
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				break;
			}
		}
		try 
		{
			fos.flush();
			fos.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * 保存图片到文件
	 * @param bitmap 要保存的图片
	 * @param path 存放图片的路径
	 * @param quality 压缩质量。取值0～100, webp取值100及以上时使用无损压缩
	 * @param encrypted 是否加密。（是否在文件头部加入字符串"OBNOLIO"）
	 * @return  boolean true if the image was saved, 否则返回false
	 */
	public static boolean save(Bitmap bitmap, String path, int quality, boolean encrypted)
	{
		if (bitmap == null || path == null || quality < 0) 
		{
			return false;
		}
		
		ImageType image_type = detectTypeByFileName(path);
		if (image_type == null)
		{
			return false;
		}
		
		// The same steps as save2, but it writes to path itself with no underscore added.
		File file = new File(path);
		boolean need_remove_file = false;
		try 
		{
			if (file.exists()) 
			{
				need_remove_file = true;
			}
			else
			{
				need_remove_file = file.createNewFile();
			}
		}
		catch (IOException x) 
		{
			x.printStackTrace();
		}
		if (!need_remove_file)
		{
			return false;
		}
		FileOutputStream fos = null;
		try 
		{
			fos = new FileOutputStream(file);
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}
		if (fos == null)
		{
			return false;
		}

		// 给文件加密
		if (encrypted) 
		{
			fos = (FileOutputStream) addKey(fos);
		}
		
		switch (image_type)
		{
			case JPEG:
			{
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
				break;
			}
			case PNG:
			{
				bitmap.compress(Bitmap.CompressFormat.PNG, quality, fos);
				break;
			}
			case WEBP:
			{
				int image_w = bitmap.getWidth();
				int image_h = bitmap.getHeight();
				int[] pixels = new int[image_w * image_h];
				bitmap.getPixels(pixels,0,image_w,0,0,image_w,image_h);
				byte[] image_buffer = FastMem.ints2Bytes(pixels);
				if (image_buffer == null)
				{
					break;
				}
				
				byte[] webp_buffer = null;
				if (quality < 100)
				{
					webp_buffer = libwebp.WebPEncodeBGRA(image_buffer, image_w, image_h, image_w << 2, quality);
				}
				else
				{
					webp_buffer = libwebp.WebPEncodeLosslessBGRA(image_buffer, image_w, image_h, image_w << 2);
				}
				if (webp_buffer == null)
				{
					break;
				}
				
				try 
				{
					fos.write(webp_buffer, 0, webp_buffer.length);
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				break;
			}
		}
		try 
		{
			fos.flush();
			fos.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		return true;
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		return getRoundedCornerBitmap(bitmap, 10);
	}
	/**
	 * Draws an opaque black rounded rectangle on a cleared, transparent canvas as a mask. The
	 * source is then drawn with SRC_IN, so only its pixels inside the mask remain. pixels is the
	 * corner radius, 10 in the one-argument form.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		if (bitmap == null)
		{
			return null;
		}
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff000000;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, pixels, pixels, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

}
