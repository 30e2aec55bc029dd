/*
 * Lets the user draw a signature on a SignaturePad, preloads a previously saved one, and returns
 * the new drawing to the caller. The intent extras "title", "stage", "name" and "sign" fill the
 * action bar, the name label and the starting drawing. Saving packs the pad's points into a text
 * string with encodeSignature and returns it under "sign"; decodeSignature turns such a string
 * back into points. A null entry in a point list marks the end of a stroke in both methods.
 */
package com.alvatec.ixvolia;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import androidx.appcompat.widget.Toolbar;

import signature.SignaturePad;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import app.base.AccessGate;
import app.base.Dialogs;


import signature.SignaturePoint;

import app.util.Compression;
import app.util.IoUtils;

@SuppressWarnings("deprecation")
public class ActivitySignature extends AppCompatActivity {
	/**
	 * Filled in onCreate; onResume, the save button and the clear dialog all use it afterwards.
	 */
	public SignaturePad	signaturePad;	
	public FirebaseAnalytics analytics;

	/*
	 * Decodes the String (result of encodeSignature()) back into an ArrayList of SignaturePoints
	 */
	
	public static ArrayList<SignaturePoint> decodeSignature(String s) {
		// Declared outside the try block so that a failure part way through still returns the
		// points decoded so far; a null or unreadable string gives an empty list.
		ArrayList<SignaturePoint>  points = new ArrayList<SignaturePoint>();
		
		try {
			ByteArrayInputStream byteInput = new ByteArrayInputStream (s.getBytes("ASCII")) ;
			// Undoes the encoder's two layers in reverse order: first the Compression wrapper,
			// then deflate.
			InputStream        inflShaded  = new Compression.InflatingStream(byteInput, 0) ;
			InputStream        inflater    = new InflaterInputStream(inflShaded);
			ByteArrayOutputStream output   = new ByteArrayOutputStream();
			IoUtils.copyStream(inflater, output) ;
			byte [] uncompressed = output.toByteArray () ;			
			
			int    curPos = 0 ;
			int    numBytes = uncompressed.length ;
			
			int    xx = 0 ;
			int    yy = 0 ;
			int    zz = 0 ;
			boolean needAbsolute = true ;
			// A 0 byte ends a stroke. The first point of a stroke holds absolute x and y
			// (16 bit, low byte first); later points hold a type byte (0x80 / 0x40 = negative
			// x / y delta, low 6 bits = width increment) followed by the x and y deltas.
			while (curPos < numBytes) {
				int typeByte = uncompressed [curPos] ;
				if (typeByte == 0) {
					points.add (null) ;
					curPos++ ;
					needAbsolute = true ;
					continue ;
				}
				if (needAbsolute) {
					// A stroke's first point is four bytes, low byte first, so bytes 0x2C 0x01
					// 0x64 0x00 give x = 300, y = 100.
					xx = (typeByte & 0xFF) | ((uncompressed[curPos+1] & 0xFF) << 8) ;
					yy = (uncompressed[curPos+2] & 0xFF) | ((uncompressed[curPos+3] & 0xFF) << 8) ;
					zz = 0 ;
					needAbsolute = false ;
					
					points.add (new SignaturePoint (xx,yy,zz)) ;
					curPos += 4 ;
					continue ;
				}
				
				// A delta is one byte, and a set sign flag in the type byte sign-extends it: 0xFF
				// with flag 0x80 gives 0xFFFFFFFF, so x goes down by 1.
				xx += (uncompressed[curPos+1] & 0xFF) | 
					  ((typeByte & 0x80) == 0 ? 0 : 0xFFFFFF00) ;
				yy += (uncompressed[curPos+2] & 0xFF) |
					  ((typeByte & 0x40) == 0 ? 0 : 0xFFFFFF00) ;
				
				zz += typeByte & 0x3F ;
				// The width is a running total of the 6-bit increments, scaled by 4 for the point.
				points.add (new SignaturePoint (xx,yy,zz*4)) ;
				curPos += 3 ;
			}
		} catch (Exception ee) {
		}
		return points;
	}
	
	/*
	 * Converts a path (ArrayList of SignaturePoint) from the signature pad to a string
	 */
	public static  String encodeSignature (ArrayList<SignaturePoint> points) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream () ;
			// Bytes flow through the deflater, then the Compression wrapper, then into buffer,
			// which is read only after both layers are finished below.
			Compression.CompressingStream accum = new Compression.CompressingStream (buffer, 3) ;
	
			Deflater def = new Deflater(Deflater.BEST_COMPRESSION) ;
			DeflaterOutputStream deflater = new DeflaterOutputStream (accum,def,1024) ;
			
			int lastXX ;
			int lastYY ;
			int lastZZ ;
			int xx ;
			int yy ;
			int zz ;
			int deltaX ;
			int deltaY ;
			boolean needAbsolute = true ;			
			lastZZ = 0 ;
			lastXX = 0 ;
			lastYY = 0 ;
			for (SignaturePoint pp : points) {
				if (pp == null) {
					deflater.write (0) ;
					needAbsolute = true ;
					continue ;
				}
				
				if (needAbsolute) {
					lastXX = Math.round(pp.x);
					// The decoder reads a 0 first byte as the end of a stroke, so an x whose low
					// byte is 0 is moved by one pixel: 256 is stored as 257.
					if ((lastXX & 0xFF) == 0)
						lastXX++ ;
					lastYY = Math.round(pp.y);
					lastZZ = 0 ;
					deflater.write(lastXX & 0xFF) ;
					deflater.write((lastXX >> 8) & 0xFF) ;
					deflater.write(lastYY & 0xFF) ;
					deflater.write((lastYY >> 8) & 0xFF) ;
					needAbsolute = false ;
				}
				else {
					xx = Math.round(pp.x);
					yy = Math.round(pp.y);
					deltaX = xx - lastXX ;
					deltaY = yy - lastYY ;
					lastXX = xx ;
					lastYY = yy ;
	
					deflater.write ((pp.width-lastZZ) | 
									(deltaX     < 0 ? 0x80 : 0) |
								    (deltaY     < 0 ? 0x40 : 0)) ;
					// write(int) keeps only the low 8 bits, so a delta of -1 is stored as 0xFF and
					// rebuilt through the 0x80 or 0x40 flag.
					deflater.write (deltaX) ;
					deflater.write (deltaY) ;
					lastZZ = pp.width ;
				}
			}
			
			deflater.flush() ;
			// finish writes the rest of the deflate stream; it must come before the wrapper is
			// flushed and closed, or buffer would lack the tail of the data.
			deflater.finish () ;
			def.end () ;
			accum.flushBuffer() ;
			accum.flush () ;
			accum.close() ;
			return new String (buffer.toByteArray (), "ASCII") ;
		}
		catch (IOException ee) {
			// A failed write gives null, which onSignSaveButton puts unchanged into the result.
			return null ;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signature);
		Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(tb);
		final View saveButton  = findViewById(R.id.signature_save);
		// Stays off until the pad reports a signature and goes off again when the pad is cleared,
		// so an empty pad cannot be saved.
		saveButton.setEnabled(false) ;
		
		signaturePad = findViewById(R.id.signature_pad);
		signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
			@Override
			public void onSigned() {
				saveButton.setEnabled(true) ;
			}
			@Override
			public void onClear() {
				saveButton.setEnabled(false) ;
			}
			@Override
			public void onStartSigning() {
			}
		});
		analytics = FirebaseAnalytics.getInstance(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch( item.getItemId() ) {
		  case (android.R.id.home) :
			finish();
			return true;			
		  default :
			return false;
		}
	}

	@Override
	public void onResume () {
		super.onResume() ;
		// Reapplies the current configuration each time the screen comes back to the front.
		onConfigurationChanged (getResources().getConfiguration()) ;
        
        Intent recvIntent = getIntent () ;

        String titleName = recvIntent.getStringExtra ("title");
        String stageName = recvIntent.getStringExtra ("stage");
        CharSequence shooterName = recvIntent.getCharSequenceExtra("name");
        String encodedSignature = recvIntent.getStringExtra("sign");
        
		ActionBar  ab = getSupportActionBar() ;
		ab.setTitle (titleName) ;
		ab.setSubtitle(stageName) ;
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true) ;
		
		final TextView nameTV = findViewById(R.id.shooter_name) ;

		nameTV.setText(shooterName);

		final ArrayList<SignaturePoint> points = decodeSignature (encodedSignature) ;
		// Runs after layout, because the pad's width and height are still 0 before it has been
		// measured.
		signaturePad.post(new Runnable() {			
			@Override
			public void run() {
				int		heightScreen;
				int		widthScreen;
				heightScreen = signaturePad.getHeight() ;
				widthScreen = signaturePad.getWidth() ;
				if ((heightScreen == 0) || (widthScreen == 0))
					return ;				
				
				int xExtent = 0 ;
				int yExtent = 0 ;
				
				for (SignaturePoint pt : points) {
					if (pt != null) {
						xExtent = Math.max ((int)pt.x, xExtent) ;
						yExtent = Math.max ((int)pt.y, yExtent) ;
					}
				}
				if (xExtent <= 0)
					return ;
				float scale ;
				// Fits the whole signature into the pad with a single scale for both axes. Pad
				// 1000 wide and 500 high, signature extent 200 by 200: 0.5 > 1.0 is false, so
				// scale = 500 / 200 = 2.5.
				if (((float)heightScreen / (float)widthScreen) > (float)yExtent / (float)xExtent) {					
					scale = (float)widthScreen / (float) xExtent ;
				}
				else {
					scale = (float)heightScreen / (float) yExtent ;
				}
				// A pad that already holds points keeps them, so the stored signature does not
				// replace or add to what is shown.
				if (signaturePad.points != null && !signaturePad.points.isEmpty())
					return ;
				signaturePad.clear () ;
				for (SignaturePoint pt : points) {
					if (pt == null) {
						signaturePad.endStroke();
					}
					else {
						SignaturePoint scalePt = new SignaturePoint (pt.x*scale, pt.y*scale, pt.width) ;
					    signaturePad.addPoint(scalePt);
					}
				}
			}
		});
        ((AccessGate) getApplication ()).showDeviceInfo((TextView) findViewById(R.id.deviceSyncCode), (TextView) findViewById(R.id.deviceSSID));

	}


	public void onSignSaveButton(View v) {
		// Encodes before clear, because clear empties the points list being read.
		String encodedSignature = encodeSignature (signaturePad.points) ;
		signaturePad.clear () ;
		Intent sendIntent = new Intent () ;
		sendIntent.putExtra("sign",encodedSignature) ;
		setResult (Activity.RESULT_OK, sendIntent) ;
		finish() ;
	}

	@Override
	public void onPause() {
		super.onPause() ;		
	}
	
	
	public void onSignBackButton (View v) {
		finish() ;
	}
	
	public void onSignClearButton (View v) {
		// The pad is cleared only when the wipe button is pressed; cancel leaves the drawing as it
		// is.
		Dialogs.showMessageDialog(ActivitySignature.this,getString(R.string.signature_wipe_message),R.string.dialogs_cancel,R.string.dialogs_wipe,
			new DialogInterface.OnClickListener () {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					signaturePad.clear () ;
				}
			}) ;
	}
	
}
