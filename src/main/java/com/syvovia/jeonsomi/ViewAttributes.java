/*
 * Holds an attribute id array for obtainStyledAttributes; a reader indexes the resulting
 * TypedArray by its positions.
 */
package com.syvovia.jeonsomi;

/**
 * Attribute sets that the app's own views read with obtainStyledAttributes.
 */
public final class ViewAttributes {
	private ViewAttributes() {
	}

	public static final class Styleable {
		private Styleable() {
		}

		/**
		 * Index 0 match flags (1 width, 2 height), 1 heightRatio, 2 the reference ancestor's id,
		 * 3 widthRatio.
		 */
		public static final int[] AspectRatioImageView = {
				R.attr.aspectRatioMatch, R.attr.heightRatio, R.attr.aspectRatioReference, R.attr.widthRatio
		};
	}
}
