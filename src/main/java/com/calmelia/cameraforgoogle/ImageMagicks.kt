/*
 * Runs a photo-editing screen that reads captured frames, lets the user apply either a GPU colour
 * filter or a TensorFlow style transfer to the first frame, and saves or shares the screen result
 * as a PNG. Frames arrive as Base64 text in default preferences, with their count in the
 * "stack_size" intent extra. They are decoded into originals, copied into stack, processed on an
 * io-scheduler thread into paintedStack, then copied back into stack on the main thread for
 * display. progressviewz being visible acts as the busy flag shared by FilterMan and Processor.
 * onCreate must run addFilters before recycleFilter, and must create inferenceInterface and styler
 * before Processor runs.
 */
package com.calmelia.cameraforgoogle

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Bitmap.createBitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.preference.PreferenceManager
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.util.Base64
import android.view.MenuItem
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.SeekBar
import android.widget.Toast

import com.calmelia.cameraforgoogle.IFilters.IF1977Filter
import com.calmelia.cameraforgoogle.IFilters.IFAmaroFilter
import com.calmelia.cameraforgoogle.IFilters.IFBrannanFilter
import com.calmelia.cameraforgoogle.IFilters.IFEarlybirdFilter
import com.calmelia.cameraforgoogle.IFilters.IFHefeFilter
import com.calmelia.cameraforgoogle.IFilters.IFHudsonFilter
import com.calmelia.cameraforgoogle.IFilters.IFInkwellFilter
import com.calmelia.cameraforgoogle.IFilters.IFLomoFilter
import com.calmelia.cameraforgoogle.IFilters.IFLordKelvinFilter
import com.calmelia.cameraforgoogle.IFilters.IFNashvilleFilter
import com.calmelia.cameraforgoogle.IFilters.IFRiseFilter
import com.calmelia.cameraforgoogle.IFilters.IFSierraFilter
import com.calmelia.cameraforgoogle.IFilters.IFSutroFilter
import com.calmelia.cameraforgoogle.IFilters.IFToasterFilter
import com.calmelia.cameraforgoogle.IFilters.IFValenciaFilter
import com.calmelia.cameraforgoogle.IFilters.IFWaldenFilter
import com.calmelia.cameraforgoogle.IFilters.IFXprollFilter
import com.roger.catloadinglibrary.CatLoadingView

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Timer

import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.GPUImageFilter

import kotlinx.android.synthetic.main.magicks.*

import org.tensorflow.contrib.android.TensorFlowInferenceInterface

import rebus.permissionutils.AskAgainCallback
import rebus.permissionutils.FullCallback
import rebus.permissionutils.PermissionEnum
import rebus.permissionutils.PermissionManager

import ru.whalemare.sheetmenu.SheetMenu

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Hosts the editor; its views come from the magicks layout through Kotlin synthetic accessors, and
 * the horizontal list swaps between filter and style thumbnails.
 */
class ImageMagicks : AppCompatActivity() {

    /**
     * Replaced with a fresh GPUImage for every frame that FilterMan renders.
     */
    var mGPUImage: GPUImage? = null

    var isFlip = false
    var isRewind = false

    var setupProgress : ProgressDialog? = null

    var nGPUProcess: GPUImageFilterTools? = null
    var progressDialog: ProgressDialog? = null
    var adapter: FilterAdapter? = null

    /**
     * Holds the pipeline that decodes the frames once when the screen opens.
     */
    private var observable : Observable<String>? = null
    private var Vobservable : Observable<String>? = null
    private var Filterobservable : Observable<String>? = null
    private var Processorobservable : Observable<String>? = null

    /**
     * Holds the last PNG written by SaveImage or ShareImage.
     */
    private var file: File? = null

    /**
     * Position i here must match the thumbnail filters/filter{i}.png, because FilterMan uses the
     * same position for both.
     */
    var gpuList: ArrayList<GPUImageFilter> = ArrayList<GPUImageFilter>()
    /**
     * Holds the frames currently on display; each run replaces it with the processed frames when
     * it completes.
     */
    var stack: ArrayList<Bitmap> = ArrayList<Bitmap>()
    /**
     * Collects worker-thread output during one run; it is cleared after its bitmaps are copied
     * into stack.
     */
    var paintedStack: ArrayList<Bitmap> = ArrayList<Bitmap>()
    var filteredBmp: ArrayList<Bitmap> = ArrayList<Bitmap>()
    var count = 0

    /**
     * Names the frozen graph asset and the tensors that Styler is given through
     * inferenceInterface.
     */
    private val MODEL_FILE = "file:///android_asset/stylize_quantized.pb"
    private val INPUT_NODE = "input:0"
    private val STYLE_NODE = "style_num"
    private val OUTPUT_NODE = "transformer/expand/conv3/conv/Sigmoid"

    /**
     * Scratch buffers sized in Processor for each run and handed to Styler.Painters.
     */
    private var intValues: IntArray? = null
    private var floatValues: FloatArray? = null

    val max = 500
    var delay = 150L
    val timer = Timer()

    /**
     * Created and loaded with MODEL_FILE in onCreate before any style can be processed.
     */
    private var inferenceInterface: TensorFlowInferenceInterface? = null
    private var debug = false
    private var styler : Styler? = null

    /**
     * Sets how many style thumbnails exist, style0.jpg through style25.jpg.
     */
    private val NUM_STYLES = 26

    /**
     * Decoded square frames; new decodes are appended, so index 0 is the earliest frame decoded.
     */
    var originals: ArrayList<Bitmap> = ArrayList<Bitmap>()
    /**
     * Backs the thumbnail list; it is cleared and refilled in place because the adapter keeps this
     * same list.
     */
    var arraylist: ArrayList<FilterModel> = ArrayList<FilterModel>()

    var catView : CatLoadingView = CatLoadingView()



    /**
     * Sets up the screen: it starts decoding the frames, wires the blend slider, loads the model,
     * builds the filters, and makes the filter list the first one shown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.App)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.magicks)
        // Starts the frame decode in the background; the preview fills in when it completes.
        bitmapMan()
        // A slider value maps straight to an image alpha from 0 to 255, so 250 is the most opaque
        // the slider can reach; for example, progress 125 leaves the styled frame about half
        // transparent.
        seeker.setMax(250)
        seeker.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            // Sets how opaque the styled frame in previewSet is, while the untouched original
            // stays in preview.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                previewSet.imageAlpha = progress


            }

        })
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())

        inferenceInterface = TensorFlowInferenceInterface()
        inferenceInterface!!.initializeTensorFlow(assets, MODEL_FILE)
        styler = Styler()
        // Must run before recycleFilter, which sizes the thumbnail list from gpuList.
        addFilters()
        // The styles and filters tabs are kept exclusive: each click listener first flips the
        // other tab off if it is on, then flips itself and reloads the list only when it ends up
        // enabled.
        filters.switchState()
        recycleFilter()

        //Switching Stuffs

        styles.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                if (filters.isIconEnabled){
                    filters.switchState()
                    filters_text.setTextColor(ContextCompat.getColor(this@ImageMagicks,R.color.colorFaint))
                }
            styles.switchState()
            if (styles.isIconEnabled){
                styles_text.setTextColor(ContextCompat.getColor(this@ImageMagicks,R.color.colorAccent))
                recycleStyles()

            }
            }

        })

        filters.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                if (styles.isIconEnabled){
                    styles.switchState()
                    styles_text.setTextColor(ContextCompat.getColor(this@ImageMagicks,R.color.colorFaint))
                }
                filters.switchState()
                if (filters.isIconEnabled){
                    filters_text.setTextColor(ContextCompat.getColor(this@ImageMagicks,R.color.colorAccent))
                    recycleFilter()
                }
            }

        })

        saves.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // Flips the icon and, when that leaves it enabled, flips it back at once, so the
                // button returns to its prior look and the export sheet opens.
                saves.switchState()
                if (saves.isIconEnabled){
                    saves.switchState()
                    bottomSheetMenu()
                }
            }

        })


    }

    /**
     * Fills the list with the 26 style thumbnails and records "style" under the "type" preference
     * key.
     */
    fun recycleStyles() {
        recyclerview.setAdapter(null)
        arraylist.clear()
        recyclerview.setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false))
        // The adapter keeps a reference to arraylist, so the thumbnails added below reach it
        // through notifyDataSetChanged.
        adapter = FilterAdapter(this, arraylist, this)


        // Loads thumbnails/style0.jpg through style25.jpg in order, so list position i is style
        // index i for Processor.
        for (i in  0..NUM_STYLES - 1){
            val bm = getBitmapFromAsset(this, "thumbnails/style$i.jpg")
            arraylist.add(FilterModel(bm))

        }
        recyclerview.setAdapter(adapter)
        adapter!!.notifyDataSetChanged()
        // Uses apply(), so the preference is written asynchronously and the method does not wait
        // for the disk.
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = preferences.edit()
        editor.putString("type", "style")
        editor.apply()
    }


    /**
     * Fills the list with one thumbnail per entry of gpuList and records "filter" under the "type"
     * preference key.
     */
    fun recycleFilter(){
        recyclerview.setAdapter(null)
        arraylist.clear()
        recyclerview.setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false))
        adapter = FilterAdapter(this, arraylist, this)

        // Thumbnail filter{i}.png must show gpuList[i], so the asset numbering follows the order
        // in addFilters(). With 17 filters this reads filter0.png..filter16.png.
        for (i in  0..gpuList.size - 1){
            val bm = getBitmapFromAsset(this, "filters/filter" + i+".png")
            arraylist.add(FilterModel(bm))
        }
        recyclerview.setAdapter(adapter)
        adapter!!.notifyDataSetChanged()
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = preferences.edit()
        editor.putString("type", "filter")
        editor.apply()


    }

    /**
     * Builds the 17 GPU filters in a fixed order, which sets the position each one has in the
     * list, in FilterMan and in the thumbnail numbering.
     */
    fun addFilters(){
        gpuList.add(IF1977Filter(applicationContext))
        gpuList.add(IFAmaroFilter(applicationContext))
        gpuList.add(IFBrannanFilter(applicationContext))
        gpuList.add(IFEarlybirdFilter(applicationContext))
        gpuList.add(IFHefeFilter(applicationContext))
        gpuList.add(IFHudsonFilter(applicationContext))
        gpuList.add(IFInkwellFilter(applicationContext))
        gpuList.add(IFLomoFilter(applicationContext))
        gpuList.add(IFLordKelvinFilter(applicationContext))
        gpuList.add(IFNashvilleFilter(applicationContext))
        gpuList.add(IFRiseFilter(applicationContext))
        gpuList.add(IFSierraFilter(applicationContext))
        gpuList.add(IFSutroFilter(applicationContext))
        gpuList.add(IFToasterFilter(applicationContext))
        gpuList.add(IFValenciaFilter(applicationContext))
        gpuList.add(IFWaldenFilter(applicationContext))
        gpuList.add(IFXprollFilter(applicationContext))

    }

    /**
     * Decodes an asset into a Bitmap; a missing asset is swallowed as an IOException, and the null
     * then fails the `!!` with a NullPointerException.
     */
    fun getBitmapFromAsset(context: Context, filePath: String): Bitmap {
        val assetManager = context.getAssets()

        var bitmap : Bitmap? = null
        try {
            val istr : InputStream = assetManager.open(filePath)
            // use closes the asset stream even when decoding throws.
            bitmap = istr.use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
        }

        return bitmap!!
    }

    /**
     * Decodes every frame on an io thread and then shows the first one in preview on the main
     * thread.
     */
    fun bitmapMan (){

        observable = Observable.create (object : Observable.OnSubscribe<String>{
            override fun call(subscriber: Subscriber<in String>?) {
                val preferences = PreferenceManager.getDefaultSharedPreferences(this@ImageMagicks)


                // With a stack_size of 0 the loop body never runs, and originals[0] then throws;
                // that exception reaches onError as a toast.
                val frames = intent.getIntExtra("stack_size", 0 )
                for (i in 0..frames-1) {
                    // Each frame is stored in default preferences under "stacks0", "stacks1", … as
                    // Base64 text. A missing key decodes to zero bytes,
                    // decodeByteArray then returns null, and bmp.width throws.
                    val decode = Base64.decode(preferences.getString("stacks" + i, ""), Base64.DEFAULT)
                    val bmp = BitmapFactory.decodeByteArray(decode, 0, decode.size)
                    // Crops a square of side width from the top-left corner, so a 1080×1920 frame
                    // becomes 1080×1080; this requires the height to be at least the width.
                    val scaledBmp = createBitmap(bmp, 0, 0, bmp.width, bmp.width)
                    originals.add(scaledBmp)

                }

                // stack starts with only the first frame, so later runs process just that one.
                stack.add(originals[0])
                subscriber!!.onCompleted()
            }
        })
            // The decoding work runs on Schedulers.io and the callbacks run on the main thread,
            // because only the main thread may touch views.
            observable!!.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Subscriber<String>() {
                    override fun onCompleted() {
                        preview.setImageBitmap(stack[0])

                    }

                    override fun onNext(response: String) {

                    }

                    // Any decode failure, including a missing frame key, ends here and appears as
                    // a toast.
                    override fun onError(e: Throwable) {
                        Toast.makeText(this@ImageMagicks, "" + e.message, Toast.LENGTH_LONG).show()
                    }

                })

    }

    /**
     * Applies gpuList[position] to the first frame and shows the result; for example, position 2
     * uses IFBrannanFilter and the thumbnail filters/filter2.png.
     */
    fun FilterMan(position : Int){
        // One run at a time: it owns stack and paintedStack until it ends.
        if (progressviewz.visibility == View.VISIBLE) return
        // Fresh lists are assigned rather than cleared, so bitmaps that another holder still
        // references are left untouched.
        paintedStack = ArrayList<Bitmap>()
        stack = ArrayList<Bitmap>()

        preview.visibility = View.GONE
        progressviewz.setVisibility(View.VISIBLE)

        // The spinner shows the chosen filter's thumbnail while the filter runs.
        val thumbnail = assets.open("filters/filter$position.png").use { Drawable.createFromStream(it, null) }
        progressman.setImageDrawable(thumbnail)
        // Times are in milliseconds: one colour sweep takes 2 s and one full rotation takes 10 s.
        progressman.setCircleDuration(2000)
        progressman.setRotateDuration(10000)
        progressman.setStartColor(Color.YELLOW)
        progressman.setEndColor(Color.BLUE)
        // Fades the label from transparent to opaque and back without end, giving one full blink
        // every 700 ms after a 20 ms start offset.
        val anim = AlphaAnimation(0.0f, 1.0f)
        anim.duration = 350 //You can manage the blinking time with this parameter
        anim.startOffset = 20
        anim.repeatMode = Animation.REVERSE
        anim.repeatCount = Animation.INFINITE
        percentman.startAnimation(anim)
        percentman.setText("Applying Filter")

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)

        // This decode runs on the main thread, before the background work starts.
        val frames = intent.getIntExtra("stack_size", 0 )
        for (i in 0..frames-1) {
            val decode = Base64.decode(preferences.getString("stacks" + i, ""), Base64.DEFAULT)
            val bmp = BitmapFactory.decodeByteArray(decode, 0, decode.size)
            val scaledBmp = createBitmap(bmp, 0, 0, bmp.width, bmp.width)
            originals.add(scaledBmp)

        }

        // stack holds a single bitmap, so the render loop below runs once.
        stack.add(originals[0])

        Filterobservable = Observable.create(object : Observable.OnSubscribe<String> {
            override fun call(subscriber: Subscriber<in String>?) {

                for (i in 0..stack.size - 1) {
                    // A new GPUImage is created per frame, so no filter or image state carries
                    // over from an earlier render.
                    mGPUImage = GPUImage(this@ImageMagicks)
                    mGPUImage!!.setFilter(gpuList[position])
                    mGPUImage!!.setImage(stack[i])
                    mGPUImage!!.requestRender()
                    val filtered = mGPUImage!!.bitmapWithFilterApplied

                    paintedStack.add(filtered)


                    // The emitted value is empty, and onNext ignores it.
                    subscriber!!.onNext("")
                }
                subscriber!!.onCompleted()
            }
        })

        Filterobservable!!.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(object : Subscriber<String>() {
            // Runs on the main thread after every frame has been rendered.
            override fun onCompleted() {



                // Copies the references before paintedStack is cleared below, so clearing it does
                // not empty stack.
                stack = ArrayList<Bitmap>()
                for (i in  0..paintedStack.size - 1){
                    stack.add(paintedStack[i])
                }

                preview.setImageBitmap(stack[0])
                // Filters replace the frame outright, so the styled overlay and its blend slider
                // are hidden.
                previewSet.visibility = View.GONE
                seekview.visibility = View.GONE
                preview.visibility = View.VISIBLE
                progressviewz.setVisibility(View.GONE)
                paintedStack.clear()

            }

            override fun onNext(response: String) {
            }

            // Restores the preview and hides the busy view, so a later tap is no longer blocked by
            // the visibility check.
            override fun onError(e: Throwable) {
                Toast.makeText(this@ImageMagicks, "" + e.message, Toast.LENGTH_LONG).show()
                preview.visibility = View.VISIBLE
                progressviewz.setVisibility(View.GONE)
            }


        })

    }

    /**
     * Runs style number position through Styler on the first frame, then shows the original in
     * preview and the styled result in previewSet, with the blend slider visible.
     */
    fun Processor(position : Int){
        if (progressviewz.visibility == View.VISIBLE) return

        paintedStack = ArrayList<Bitmap>()
        stack = ArrayList<Bitmap>()

        preview.visibility = View.GONE
        progressviewz.setVisibility(View.VISIBLE)

        // The spinner shows thumbnails/style{position}.jpg, the same image the list shows at that
        // position.
        val thumbnail = assets.open("thumbnails/style$position.jpg").use { Drawable.createFromStream(it, null) }
        progressman.setImageDrawable(thumbnail)
        progressman.setCircleDuration(2000)
        progressman.setRotateDuration(10000)
        progressman.setStartColor(Color.YELLOW)
        progressman.setEndColor(Color.BLUE)
        val anim = AlphaAnimation(0.0f, 1.0f)
        anim.duration = 350 //You can manage the blinking time with this parameter
        anim.startOffset = 20
        anim.repeatMode = Animation.REVERSE
        anim.repeatCount = Animation.INFINITE
        percentman.startAnimation(anim)
        percentman.setText("Transfering Style")

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)

        // Decodes the frames again on the main thread, using the same keys and square crop as
        // bitmapMan.
        val frames = intent.getIntExtra("stack_size", 0 )
        for (i in 0..frames-1) {
            val decode = Base64.decode(preferences.getString("stacks" + i, ""), Base64.DEFAULT)
            val bmp = BitmapFactory.decodeByteArray(decode, 0, decode.size)
            val scaledBmp = createBitmap(bmp, 0, 0, bmp.width, bmp.width)
            originals.add(scaledBmp)

        }

        stack.add(originals[0])

        Processorobservable = Observable.create(object : Observable.OnSubscribe<String>{
            override fun call(subscriber: Subscriber<in String>?) {




                // The crop is square, so mwidth equals mheight, and the buffers below are sized
                // from the width alone.
                val scaledBmp = createBitmap(stack[0], 0, 0, stack[0].width, stack[0].width)


                val mwidth = scaledBmp.width
                val mheight = scaledBmp.height

                // Sized as one int per pixel and three floats per pixel; a 1080-wide frame needs
                // 1,166,400 ints and 3,499,200 floats.
                intValues = IntArray(mwidth * mwidth)
                floatValues = FloatArray(mwidth * mwidth * 3)

                // The call runs on the io thread; a null result fails the `!!` below and is
                // reported through onError.
                val styled = styler!!.Painters(
                    scaledBmp, intValues!!, floatValues!!,
                    inferenceInterface, position
                )

                paintedStack.add(styled!!)

                subscriber!!.onNext("")

                subscriber!!.onCompleted()
            }

        })

        Processorobservable!!.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Subscriber<String>() {
                // Moves the styled bitmap into stack on the main thread and reveals both layers
                // for blending.
                override fun onCompleted() {



                    stack = ArrayList<Bitmap>()
                    for (i in  0..paintedStack.size - 1){
                        stack.add(paintedStack[i])
                    }

                    // preview keeps the unstyled first frame, so the slider can blend between it
                    // and the styled frame.
                    preview.setImageBitmap(originals[0])
                    previewSet.setImageBitmap(stack[0])
                    previewSet.visibility = View.VISIBLE
                    seekview.visibility = View.VISIBLE
                    preview.visibility = View.VISIBLE
                    progressviewz.setVisibility(View.GONE)
                    paintedStack.clear()
                }

                override fun onNext(response: String) {
                }

                override fun onError(e: Throwable) {
                    Toast.makeText(this@ImageMagicks, "" + e.message, Toast.LENGTH_LONG).show()
                    preview.visibility = View.VISIBLE
                    progressviewz.setVisibility(View.GONE)
                }


            })

    }

    /**
     * Requests storage permission, then opens a three-column sheet with the rate, save and share
     * actions.
     */
    fun bottomSheetMenu(){
        // The permission request does not block, so the sheet opens while the request is still
        // pending.
        AskPermission()
        val gridManager = GridLayoutManager(this, 3)


        SheetMenu.with(this).setTitle(R.string.actions).setMenu(R.menu.export_menu)
            .setAutoCancel(true)
            .setLayoutManager(gridManager)

            .setClick(object : MenuItem.OnMenuItemClickListener{
                override fun onMenuItemClick(item: MenuItem?): Boolean {
                    when(item!!.itemId){
                        R.id.action_rate ->  startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + packageName)))
                        R.id.action_saved -> SaveImage()
                        R.id.action_share -> ShareImage()
                    }
                    // Returns false for every item, so the click is not reported as consumed.
                    return false
                }

            })
            .show()

    }

    /**
     * Saves what the candid view currently draws as a PNG in the "cameraz" folder of external
     * storage, then registers it with the media scanner and shows a green snackbar.
     */
    fun SaveImage(){

        // The drawing cache captures the composed view, so the saved image includes the current
        // blend set by the slider.
        candid.setDrawingCacheEnabled(true)
        candid.buildDrawingCache(true)
        val b = candid.getDrawingCache()

        // Builds names from the day, month, year, 12-hour hour, minutes and seconds, so two saves
        // within the same second share one name.
        val date = SimpleDateFormat("dd-MM-yyyy-hh-mm-ss")
        val currentTime = date.format(Date())

        // The folder is created on first use; mkdirs fails quietly, and the stream below then
        // reports the error.
        val root = Environment.getExternalStorageDirectory().getAbsolutePath()
        val myDir = File(root,  "cameraz")

        if (!myDir.exists()) {
            myDir.mkdirs()
        }

        val fname = "photo$currentTime.png"
        file = File(myDir, fname)
        // If the file cannot be opened, the message appears in a red snackbar and nothing is
        // written.
        val out = try { FileOutputStream(file) } catch (e: IOException) { snackError("" + e.message); return }
        // PNG is lossless, so the quality value of 100 has no effect.
        b.compress(Bitmap.CompressFormat.PNG, 100, out)
        out.flush()
        out.close()

        val path = file!!.getAbsolutePath()
        // Scanning makes the file visible to gallery apps; the scan result is not used.
        ScanOnly(path, "png")
        val success = this.getString(R.string.success)
        snackUp(success)

    }

    /**
     * Writes the same PNG as SaveImage, but shows no snackbar, and starts a share once the media
     * scanner has finished with the file.
     */
    fun ShareImage(){

        candid.setDrawingCacheEnabled(true)
        candid.buildDrawingCache(true)
        val b = candid.getDrawingCache()

        val date = SimpleDateFormat("dd-MM-yyyy-hh-mm-ss")
        val currentTime = date.format(Date())

        val root = Environment.getExternalStorageDirectory().getAbsolutePath()
        val myDir = File(root,  "cameraz")

        if (!myDir.exists()) {
            myDir.mkdirs()
        }

            val fname = "photo$currentTime.png"
            file = File(myDir, fname)
            val out = try { FileOutputStream(file) } catch (e: IOException) { snackError("" + e.message); return }
            b.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.flush()
            out.close()

            val path = file!!.getAbsolutePath()

            // Sharing waits until the scan completes, because only then does the scanner callback
            // call ShareProduct.
            Scan(path, "png")

    }

    /**
     * Shows a long snackbar with a green background on the constantine view.
     */
    fun snackUp(message: String){


        val snacks = Snackbar.make(constantine, message, Snackbar.LENGTH_LONG)
        val snackView = snacks.getView()
        snackView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorGreen))
        snacks.show()



    }

    /**
     * Shows a long snackbar with a red background on the constantine view.
     */
    fun snackError(message: String){


        val snacks = Snackbar.make(constantine, message, Snackbar.LENGTH_LONG)
        val snackView = snacks.getView()
        snackView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorRed))
        snacks.show()



    }

    /**
     * Scans one file and, on completion, passes the scanned path and types on to ShareProduct.
     */
    fun Scan(path: String, types: String){

        val filePath = arrayOf(path)
        MediaScannerConnection.scanFile(this, filePath, null, object: MediaScannerConnection.OnScanCompletedListener {
            override fun onScanCompleted (path: String, uri: Uri?) {
                // The path given here is the one the scanner reports.
                ShareProduct(types, path)
            }

        })

    }


    /**
     * Scans one file so that it is indexed, and takes no action when the scan completes.
     */
    fun ScanOnly(path: String, types: String){

        val filePath = arrayOf(path)
        MediaScannerConnection.scanFile(this, filePath, null, object: MediaScannerConnection.OnScanCompletedListener {
            override fun onScanCompleted (path: String?, uri: Uri?) {


            }

        })

    }


    /**
     * Only a kind containing "png" produces a share chooser; any other kind does nothing.
     */
    fun ShareProduct(kind: String, filePath: String){



            if (kind.contains("png")){

                val intentd = Intent(Intent.ACTION_SEND, Uri.parse("file://"+filePath))
                intentd.setDataAndType(Uri.parse(filePath), "image/*")
                intentd.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+filePath))
                startActivity(Intent.createChooser(intentd,
                    "Share Photo:"))

            }



    }



    /**
     * Asks for external storage write permission through PermissionManager; a rationale dialog is
     * shown when the library asks again.
     */
    fun AskPermission(){

        PermissionManager.Builder()
            .permission(PermissionEnum.WRITE_EXTERNAL_STORAGE)
            .askAgain(true)
            .askAgainCallback(object : AskAgainCallback {
                override fun showRequestPermission(response: AskAgainCallback.UserResponse?) {
                    showDialog(response)
                }
            })
            .callback(object : FullCallback {
                // The outcome is not acted on, so saving and sharing go ahead whether or not
                // access was granted.
                override fun result(permissionsGranted: ArrayList<PermissionEnum>?, permissionsDenied: ArrayList<PermissionEnum>?,
                                    permissionsDeniedForever: ArrayList<PermissionEnum>?,
                                    permissionsAsked: ArrayList<PermissionEnum>? ) {


                }
            })
            .ask(this)
    }


    /**
     * Hands the permission result to PermissionManager so that the library can deliver its
     * callbacks.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        PermissionManager.handleResult(this, requestCode, permissions, grantResults)
    }


    fun showDialog(response: AskAgainCallback.UserResponse?) {
        // OK asks again and the other button declines. The dialog cannot be cancelled by back or by
        // touching outside it.
        AlertDialog.Builder(this)
            .setTitle(R.string.permissionTitle)
            .setMessage(R.string.permissionMessage)
            .setPositiveButton(R.string.permissionPositive) { _, _ -> response?.result(true) }
            .setNegativeButton(R.string.permissionNegative) { _, _ -> response?.result(false) }
            .setCancelable(false)
            .show()
    }

}
