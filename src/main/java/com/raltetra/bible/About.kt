/*
 * Shows the app's information screen: an HTML about text followed by a centered privacy notice, an
 * acknowledgments block and a version line, with tappable links in the about and version views.
 * The rate and translate buttons both send the user to this package's store listing through
 * openInPlayStore, which prefers the store app and falls back to the web page. The share button
 * sends that same web link as plain text through a system chooser.
 */
package com.raltetra.bible

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.View
import android.widget.TextView

class About : BaseActivity() {

    private fun isPackageInstalled(packagename:String):Boolean {
         val pm = packageManager
        return try {
             pm.getPackageInfo(packagename, PackageManager.GET_META_DATA)
             true
        } catch ( e:PackageManager.NameNotFoundException) {
            e.printStackTrace()
            false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_about)

        val tv = findViewById<TextView>(R.id.information)
        // The resource text and the inline policy markup are joined into one HTML string before
        // conversion, so the policy always appears after the about text in the same view.
        val aboutStr = getString(R.string.about_app) + "</br>\n<small><h4 style=\"text-align: center;\">Privacy Policy</h4>\n\n<p style=\"text-align: center;\">ACME READER (Example Labs)  &nbsp;built the Bible app as a ad-supported free app. This SERVICE is provided by ACME READER SOFTWARE at no cost and is intended for use AS IS.</p>\n\n<p style=\"text-align: center;\"><strong>Information Collection</strong></p>\n\n<p style=\"text-align: center;\">1) WE DO NOT COLLECT AND/OR TRANSFER ANY USER INFORMATION.</p>\n\n<p style=\"text-align: center;\">2) The app uses third party services like Google analytics and Admob or other advertisement networks.</p>\n\n<p style=\"text-align: center;\">3) We want to inform you that whenever you use our app, in case of an error or crashing of the app, We may request you to send us log data regarding the problem or crash on your consent. This crash log data may include information such as your devices&rsquo;s information like device name, operating system version, configuration of the app, the time and date of your use of the Service, and other statistics.</p>\n\n<p style=\"text-align: center;\">4) Our app requests permission to access your external storage and BOOT_COMPLETE. These permissions are used only for right purpose and function in the app.</p>\n\n<p style=\"text-align: center;\"><strong>Children&rsquo;s Privacy</strong></p>\n\n<p style=\"text-align: center;\">This app/services do not address anyone under the age of 13.</p>\n\n<p style=\"text-align: center;\"><strong>Changes to This Privacy Policy</strong></p>\n\n<p style=\"text-align: center;\">We may update our Privacy Policy from time to time. Thus, you are advised to review this page periodically for any changes. We will notify you of any changes by posting the new Privacy Policy on this page. These changes are effective immediately, after they are posted on this page.</p>\n\n<p style=\"text-align: center;\"><strong>Contact Us</strong></p>\n\n<p style=\"text-align: center;\">If you have any questions or suggestions about our Privacy Policy, do not hesitate to contact us at <a href=\"mailto:contact@acme-reader.example\">contact@acme-reader.example</a>.</p>"
        tv.text = aboutStr.unHtml()
        val license = getString(R.string.acknowledgments)
        findViewById<TextView>(R.id.license).text = license.unHtml()
        // Links need all three settings on the view: linksClickable and the autolink mask let
        // anchors and detected addresses act as links, and LinkMovementMethod turns a tap on a
        // link span into opening it; without it, links are drawn but do nothing.
        tv.linksClickable = true
        tv.autoLinkMask = Linkify.ALL
        tv.movementMethod = LinkMovementMethod.getInstance()

        val version = findViewById<TextView>(R.id.version)
        // Uses the single-argument fromHtml, so the br tag puts the version number and the
        // developer line on separate lines.
        version.text = Html.fromHtml("<p>v 1.1.9 <br/>Developer: Sample Studio")
        version.linksClickable = true
        version.autoLinkMask = Linkify.ALL
        version.movementMethod = LinkMovementMethod.getInstance()

        val rate = findViewById<View>(R.id.rate_btn)
        val translate = findViewById<View>(R.id.translate)

        if ("nkjv".equals("Amharic", ignoreCase = true) || "nkjv".equals("English", ignoreCase = true)) {
            translate.visibility = View.GONE
        }

        // Rate and translate open the same listing, keyed by this app's own package name.
        rate.setOnClickListener { openInPlayStore(packageName) }

        translate.setOnClickListener { openInPlayStore(packageName) }

        findViewById<View>(R.id.share_btn).setOnClickListener {
            // ACTION_SEND with text/plain carries the web link to the listing; wrapping it in
            // createChooser makes the system show a picker each time instead of using a remembered
            // default.
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=$packageName")
            startActivity(Intent.createChooser(shareIntent, "Share"))
        }

    }

    /**
     * Tries the market scheme first, which only a store app handles. If no activity resolves it,
     * startActivity throws ActivityNotFoundException and the same listing is opened as an http
     * URL, normally in a browser.
     */
    fun openInPlayStore(string:String){
        val uri = Uri.parse("market://details?id=$string")
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=$string")))
        }

    }
}
