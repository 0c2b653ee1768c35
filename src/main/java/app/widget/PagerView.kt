/*
 * An alias, so code can name ViewPager as PagerView with no wrapper class.
 */
package app.widget

typealias PagerView = androidx.viewpager.widget.ViewPager
