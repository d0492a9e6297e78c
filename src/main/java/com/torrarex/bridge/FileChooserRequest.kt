package com.torrarex.bridge

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback

/** The page's file chooser: the app starts [chooserIntent] and hands the chosen files, or null, to [filePathCallback]. */
class FileChooserRequest(val filePathCallback: ValueCallback<Array<Uri>>, val chooserIntent: Intent)
