/*
 * Shows third-party software credits as a RecyclerView list, one cell per entry of the static
 * CREDITS array, each showing "name by author" and the license name. Tapping a cell toggles it to
 * show the full license text, which is read from a raw resource on the IO dispatcher the first
 * time and then cached. The adapter and its view holders share two arrays indexed by position:
 * per-row show flags and cached license texts. A click changes these arrays and asks the adapter
 * to rebind the row, and onBindViewHolder reads them to pick the subtitle. The go button opens the
 * entry's URL and is visible only while the license text is shown.
 */
package com.ralralio.cotg

import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.BottomDividerItemDecoration
import com.objectiflune.captureonthego.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.common.CoroutineHelpers

class CreditsActivity : BaseActivity() {
    /**
     * licenseRes is a raw resource id; entries may share one, as the two Apache License entries
     * do.
     */
    class CreditInfo(
        val name: String,
        val author: String,
        val url: String,
        val licenseName: String,
        val licenseRes: Int,
    )

    companion object {
        @JvmField
        val CREDITS = arrayOf(
            CreditInfo(
                name = "Apache Cordova",
                author = "The Apache Software Foundation",
                url = "http://cordova.apache.org/",
                licenseName = "Apache License 2.0",
                licenseRes = R.raw.license_apache,
            ),
            CreditInfo(
                name = "FreeType",
                author = "Alex Sample, Robin Example, and Jordan Placeholder",
                url = "http://www.freetype.org/",
                licenseName = "FreeType License",
                licenseRes = R.raw.license_freetype,
            ),
            CreditInfo(
                name = "libjpeg",
                author = "Independent JPEG Group",
                url = "http://www.ijg.org/",
                licenseName = "IJG License",
                licenseRes = R.raw.license_jpeg,
            ),
            CreditInfo(
                name = "OpenCV",
                author = "OpenCV Developers Team",
                url = "http://opencv.org/",
                licenseName = "3-clause BSD License",
                licenseRes = R.raw.license_opencv,
            ),
            CreditInfo(
                name = "OpenJPEG",
                author = "Image and Signal Processing Group",
                url = "https://code.google.com/p/openjpeg/",
                licenseName = "BSD License",
                licenseRes = R.raw.license_openjpeg,
            ),
            CreditInfo(
                name = "Skia",
                author = "Google Inc.",
                url = "https://code.google.com/p/skia/",
                licenseName = "BSD License",
                licenseRes = R.raw.license_skia,
            ),
            CreditInfo(
                name = "ZXing",
                author = "ZXing authors",
                url = "https://github.com/zxing/zxing",
                licenseName = "Apache License 2.0",
                licenseRes = R.raw.license_apache,
            ),
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.credits_activity)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val listView: RecyclerView = findViewById(R.id.list_view)
        // A divider decoration is added only when the helper returns a drawable; with null the
        // list has no separators.
        val itemDecoration: Drawable? = CoroutineHelpers.dividerDrawable(this)
        itemDecoration?.let {
            listView.addItemDecoration(BottomDividerItemDecoration(it))
        }
        listView.layoutManager = LinearLayoutManager(this)
        val inflater = LayoutInflater.from(this)
        // The adapter is created in each onCreate, so show flags and cached texts start empty
        // again whenever the activity is recreated.
        listView.adapter = Adapter(inflater)
    }

    inner class Adapter(
        private val inflater: LayoutInflater,
    ) : RecyclerView.Adapter<Adapter.ViewHolder>() {
        /**
         * Same length as CREDITS; null means the text has not been loaded, or its load produced
         * null.
         */
        private val licenseTexts: Array<String?> = arrayOfNulls(CREDITS.size)
        /**
         * All false at first, so every row starts collapsed.
         */
        private val licenseShowFlags: BooleanArray = BooleanArray(CREDITS.size)
        /**
         * Both formats are read once; byFormat takes name then author, licensedUnderFormat takes
         * licenseName, and each result is parsed as HTML.
         */
        private val byFormat: String =
            inflater.context.getString(R.string.software_credits_by)
        private val licensedUnderFormat: String =
            inflater.context.getString(R.string.software_credits_licensed_under)

        override fun getItemCount(): Int {
            return CREDITS.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val byText = String.format(byFormat, CREDITS[position].name, CREDITS[position].author)
            // API 24 and later use the flags overload; FROM_HTML_MODE_LEGACY keeps the older
            // single-argument parsing behaviour.
            val title: Spanned = if (Build.VERSION.SDK_INT >= 24) {
                Html.fromHtml(byText, Html.FROM_HTML_MODE_LEGACY, null, null)
            } else {
                Html.fromHtml(byText)
            }
            holder.titleView.text = title
            // The license text is shown only if the flag is set and the text is cached; while a
            // load is pending the row falls through and still shows the license name.
            if (licenseShowFlags[position]) {
                val licenseText: String? = licenseTexts[position]
                if (licenseText != null) {
                    holder.subtitleView.text = licenseText
                    holder.goButton.visibility = View.VISIBLE
                    // Returning here stops the license-name subtitle below from replacing the
                    // license text.
                    return
                }
            }
            val licensedUnderText = String.format(licensedUnderFormat, CREDITS[position].licenseName)
            val subtitle: Spanned = if (Build.VERSION.SDK_INT >= 24) {
                Html.fromHtml(licensedUnderText, Html.FROM_HTML_MODE_LEGACY, null, null)
            } else {
                Html.fromHtml(licensedUnderText)
            }
            holder.subtitleView.text = subtitle
            // Holders are recycled, so the button must be hidden again, or a holder that last
            // showed an expanded row would keep it visible.
            holder.goButton.visibility = View.GONE
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // The holder gets the adapter's own array instances, so its writes are what
            // onBindViewHolder later reads.
            return ViewHolder(
                inflater.inflate(
                    R.layout.credits_list_cell,
                    parent,
                    false
                ),
                licenseShowFlags,
                licenseTexts
            )
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        inner class ViewHolder(
            view: View,
            private val licenseShowFlags: BooleanArray,
            private val licenseTexts: Array<String?>,
        ) : RecyclerView.ViewHolder(view), View.OnClickListener {
            val titleView: TextView = view.findViewById(R.id.text1)
            val subtitleView: TextView = view.findViewById(R.id.text2)
            val goButton: View

            init {
                goButton = view.findViewById(R.id.button_go)
                // Hidden until a bind shows a cached license text.
                goButton.visibility = View.GONE
                goButton.setOnClickListener(this)

                // The cell and the go button share this listener; onClick tells them apart by
                // identity.
                view.setOnClickListener(this)
            }

            override fun onClick(v: View) {
                val index: Int = absoluteAdapterPosition
                // absoluteAdapterPosition is NO_POSITION (-1) when the holder has no bound
                // position, so the click is ignored.
                if (index < 0) {
                    return
                }
                if (v === goButton) {
                    v.context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(CREDITS[index].url)
                        )
                    )
                } else {
                    // Collapse: for example, row 3 expanded gets flag false, and the rebind shows
                    // "licensed under" again.
                    if (licenseShowFlags[index]) {
                        licenseShowFlags[index] = false
                        notifyItemRangeChanged(index, 1, null)
                    } else {
                        licenseShowFlags[index] = true
                        // The text is already cached, so a rebind is enough to show it.
                        if (licenseTexts[index] != null) {
                            notifyItemRangeChanged(index, 1, null)
                        } else {
                            // Load the license text off the main thread, then refresh the cell
                            val resId = CREDITS[index].licenseRes
                            // The flag is already true, so the rebind after loading shows the
                            // text; if readRaw returns null the text stays uncached and the row
                            // keeps showing the license name.
                            this@CreditsActivity.launch {
                                val licenseString: String? = withContext(
                                    Dispatchers.IO
                                ) {
                                    CoroutineHelpers.readRaw(
                                        this@CreditsActivity,
                                        resId
                                    )?.toString(Charsets.UTF_8)
                                }
                                if (licenseString != null) {
                                    // Writing the cache before notifying ensures the rebind finds
                                    // the text.
                                    licenseTexts[index] = licenseString
                                    notifyItemRangeChanged(index, 1, null)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
