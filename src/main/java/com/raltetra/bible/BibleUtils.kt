/*
 * Static helpers for the reader. They build an audio playlist for a book, recognise certain Bibles
 * by title or script, and drop download requests that target the same file. They also cover small
 * number-to-text formats, file copy and delete, and highlight setup for text views. All members
 * sit on the companion object, and the only stored value is an API-level flag read once.
 * buildAudioList carries the real flow: it picks a base URL and a cache folder from the chapter's
 * audio settings, then appends one entry per chapter of the selected book to the caller's list.
 */
package com.raltetra.bible

import android.os.Build
import android.widget.TextView
import com.tonyodev.fetch2.Request
import dm.audiostreamer.MediaMetaData
import java.io.File

class BibleUtils{

    companion object {
        /**
         * Read once, when the companion is first used; SDK 21 or higher counts as supported.
         */
        private val lollipopSupported = Build.VERSION.SDK_INT >= 21

        fun copyFile(s: File,d:File){
            // The true argument overwrites d if it already exists; the copy throws if s does not
            // exist.
            s.copyTo(d,true)
        }

        /**
         * Appends to the list passed in and returns that same list, so earlier entries stay; a
         * null book returns it untouched. The first branch runs when the chapter is not of type
         * "ext" or has a blank audio source, and it uses the fixed server base. Otherwise the base
         * comes from the chapter's own audio source plus its audio folder.
         */
        fun buildAudioList(audioList : MutableList<MediaMetaData>, selectedBook : Book?, selectedChapter: Int
                           , chapter: Bible? ,selectedVersion:Int):MutableList<MediaMetaData> {
            if(selectedBook==null) return audioList

            // Cache root inside the app's files directory, created on first use.
            val audioCache = File(App.instance.filesDir, "audioCache")
            if (audioCache.exists() != true)
                audioCache.mkdir()

            if(chapter?.type()!="ext" || chapter.audioSource().isNullOrBlank()) {
                // The folder name is the language code, a slash and the title, except that
                // language "am" uses one fixed title. After toFileName it names both the remote
                // folder and the local cache subfolder.
                val bookdirStr = FileNameUtils.toFileName(
                    chapter!!.languageCode()+"/"+if(chapter.languageCode()=="am") "አማርኛ 1954" else chapter.title())
                val baseDir =
                    "http://bible-audio.example/a_xvbvbxvbxvncnmsnsjska/$bookdirStr/"

                val cDir = File(audioCache, bookdirStr)
                if (!cDir.exists())
                    cDir.mkdirs()

                // The chapter index plus one, shared by every item in this call; it forms the
                // middle level of both the remote path and the cache path.
                val chapterStr = ChapterIndexer.chapterIndex(selectedChapter, selectedVersion, chapter) + 1

                val pendingAction = "selected_mode_download_audio:${chapter.title()}"
                val pendingCategory = "book_audio_download_requested:${chapter.title()}_$chapterStr"
                val bibleName = chapter.metadata()?.displayName() ?: App.instance.getString(R.string.chapter)

                // Runs from 1 to chapterCount inclusive, so a book with 3 chapters adds 3 entries.
                for (i in 1 until selectedBook.chapterCount() + 1) {
                    val item = MediaMetaData()
                    item.l = pendingAction
                    item.m = pendingCategory
                    item.a("android.resource://com.new.king.james.bible.nkjv/2131231033")
                    item.b(bibleName)

                    item.d( "${selectedBook.name()} $i")

                    item.c( "id:$bookdirStr${chapterStr}/$i")
                    // Remote path is the base, then chapterStr, then the loop number and .mp3;
                    // with chapterStr 4 and i 2 it ends in "4/2.mp3".
                    item.e(baseDir + "$chapterStr/$i" + ".mp3")
                    // The local cache file mirrors the remote layout: cDir, then chapterStr and i,
                    // each passed through toFileName.
                    item.a( File(cDir, "${ FileNameUtils.toFileName("$chapterStr")}/${FileNameUtils.toFileName("$i")}") )
                    item.n = selectedBook.hashCode()
                    item.o = i
                    item.a(true)
                    audioList.add(item)
                }
            }
            else{
                // Base for external audio: the chapter's audio source through toBaseUrl, then a
                // slash, its audio folder and a slash.
                var baseDir:String=  FileNameUtils.toBaseUrl( chapter.audioSource() )
                val bookdirStr = FileNameUtils.toFileName(
                    "${chapter!!.languageCode()}/${chapter.title()}")
                baseDir+="/"+chapter.audioFolder()+"/"

                val cDir = File(audioCache, bookdirStr)
                if (!cDir.exists())
                    cDir.mkdirs()

                val chapterStr = ChapterIndexer.chapterIndex(selectedChapter, selectedVersion, chapter) + 1

                val pendingAction = "selected_mode_download_audio:${chapter.title()}"
                val pendingCategory = "book_audio_download_requested:${chapter.title()}_$chapterStr"
                val bibleName = chapter.metadata()?.displayName() ?: App.instance.getString(R.string.chapter)

                for (i in 1 until selectedBook.chapterCount() + 1) {
                    val item = MediaMetaData()
                    item.l = pendingAction
                    item.m = pendingCategory
                    item.a("android.resource://com.new.king.james.bible.nkjv/2131231033")
                    item.b(bibleName)

                    item.d( "${selectedBook.name()} $i")

                    item.c( "id:$bookdirStr${chapterStr}/$i")
                    item.e(baseDir + "$chapterStr/$i" + ".mp3")
                    item.a( File(cDir, "${ FileNameUtils.toFileName("$chapterStr")}/${FileNameUtils.toFileName("$i")}") )
                    item.n = selectedBook.hashCode()
                    item.o = i
                    item.a(true)
                    audioList.add(item)
                }
            }
            return audioList
        }

        /**
         * Exact comparison against three fixed titles: false for those, true for every other
         * title.
         */
        fun isSupportedBible(b:Bible): Boolean {
            return b.title() != "አማርኛ 1954" &&
                    b.title() != "\u1218\u133d\u1213\u134d \u1245\u12f1\u1235 \u1265\u1275\u130d\u122d\u129b" &&
                    b.title() != "Macaafa Qulqulluu Afaan Oromoo"
        }

        /**
         * Looks only at the title's first character and returns true when it falls in the
         * inclusive range U+1200 to U+136E. A null Bible or an empty title gives false.
         */
        fun usesEthiopicScript(b:Bible?):Boolean{
            if(b==null || b.title().length<=0 ) return false
            var char = b.title().get(0)

            val amhRngOne = Character.valueOf('\u1200');
            val amhRngSec = Character.valueOf('\u136e');
            return amhRngOne <= char && amhRngSec>= char;


        }

        /**
         * Keeps the first request for each file path and drops later ones, in the original order:
         * requests for files a, b, a give those for a and b.
         */
        fun removeDuplicateDownloads(list: List<Request>):List<Request>{
            val seen = mutableSetOf<String>()
            val output = mutableListOf<Request>()

            for (i in list) {
                if(seen.add(i.file)){
                    output.add(i)
                }
            }
            return output
        }

        fun padTwoDigits(i:Int):String{
            // 5 gives "05" and 12 gives "12".
            return if (i < 10) "0$i" else "$i"
        }

        fun formatHour12(h:Int) : String {
            // Hour 0 prints as "12"; any other value is printed unchanged, so 9 gives "9".
            val hHour = if(h==0) 12 else h
            return "$hHour"
        }

        fun isLollipopSupported(): Boolean {
            return lollipopSupported
        }

        fun deleteFile(c:File) {
            // Removes a folder with everything under it, or a single file.
            c.deleteRecursively()
        }

        /** Same as Helpers.themeColor: the theme's background moved [amount] colour steps lighter (dark) or darker (light). */
        fun themeColor(theme: ThemePreset, amount: Int): Int = Helpers.themeColor(theme, amount)

        /** Same as Helpers.findVerse: the verse [ari] of [bible] with its Strong's text. */
        fun findVerse(bible: Bible, ari: Int, navigator: Navigator?, isYes: Boolean, plain: Boolean): Verse? =
            Helpers.findVerse(bible, ari, navigator, isYes, plain)

        /** Makes [view]'s text selectable (words are chosen there for a highlight), marked in the accent colour. */
        fun setupHighlightView(view: TextView) {
            view.setTextIsSelectable(true)
            // Keeps the accent's RGB and forces alpha to 0x66, about 40 percent: an accent of
            // 0xFF3366CC becomes 0x663366CC.
            view.highlightColor = (App.settings().getAccentColor() and 0x00FFFFFF) or 0x66000000
        }
    }
}
