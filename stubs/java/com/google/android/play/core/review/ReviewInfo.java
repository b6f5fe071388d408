// Stand-in for the Play in-app review ReviewInfo (the Play review service cannot be had here).
package com.google.android.play.core.review;

public class ReviewInfo {
}
