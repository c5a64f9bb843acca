/*
 * Shows the movie review title page and, once the window has focus, arranges its speech bubble.
 * The posted work mirrors the bubble's bitmap background horizontally once, places the bubble just
 * right of the character layout using its screen position, picks a text size from the screen size
 * class and sets the text.
 */
package com.zalravan.hssb.student.standard.ui;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalravan.hssb.student.standard.R;
import com.zalravan.hssb.student.standard.ui.base.TitlePaperBaseActivity;

public class MovieReviewTitlePaperActivity extends TitlePaperBaseActivity
{
	/**
	 * Focus can be gained many times; this flag keeps the background from being flipped again,
	 * which would mirror it back.
	 */
	private boolean mBubbleMirrored = false;
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.new_movie_review_title_paper );
		initTitlePaper( TP_TYPE_MOVIE_REVIEW );
	}

	@Override
	public void onWindowFocusChanged( boolean hasFocus )
	{
		super.onWindowFocusChanged( hasFocus );

		if( hasFocus )
		{
			// Posting defers the layout work until after this focus callback returns.
			mHandler.post( new Runnable()
			{
				@Override
				public void run()
				{
					TextView subTextView = (TextView)findViewById( R.id.movie_review_befly_bubble );

					if( !mBubbleMirrored )
					{
						// The bubble's background must be a BitmapDrawable or this cast fails.
						Bitmap b = ((BitmapDrawable)subTextView.getBackground()).getBitmap();
						Matrix mat = new Matrix();
						// A scale of (-1, 1) flips the bitmap left to right while keeping its
						// height direction.
						mat.setScale( -1, 1 );
						Bitmap bmp2 =  Bitmap.createBitmap( b, 0, 0, b.getWidth(), b.getHeight(), 
																	mat, false );
						subTextView.setBackground(
								new BitmapDrawable( getResources(), bmp2 ) );
						mBubbleMirrored = true;
					}

					int[] location = new int[2];

					LinearLayout imageLayout = (LinearLayout)findViewById( R.id.movie_review_befly );
					imageLayout.getLocationOnScreen( location );

					RelativeLayout.LayoutParams subLP = (RelativeLayout.LayoutParams)subTextView.getLayoutParams();
					// The left margin is the character's screen x plus its width: x 40 and width
					// 200 give a margin of 240.
					subLP.leftMargin = location[0] + imageLayout.getWidth();
					subLP.rightMargin = getResources().getDimensionPixelSize( R.dimen.dimen_108 );
					subTextView.setLayoutParams( subLP );

					int textSize = 12;
					// Large and extra-large screens use 20; smaller ones use 12, applied in sp by
					// setTextSize.
					int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
					if( screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE )
					{
						textSize = 20;
					}
					subTextView.setTextSize( textSize );

					subTextView.setText( "\ubca0\ud50c\ub178\ud2b8\uc758\n\ub3d9\uc601\uc0c1 Review\n\ud398\uc774\uc9c0\ub97c \ud3b4\uc138\uc694." );
				}
			} );
		}
	}
}
