/*
 * Runs the camera screen. Buttons drive the CameraView for focus, facing, flash, capture and a
 * delayed capture, and another button opens a gallery picker. Each picture the camera returns goes
 * into an in-memory stack. captureFrames then Base64-encodes the stack into default shared
 * preferences on an IO thread. Back on the main thread it opens ImageMagicks with the count as
 * "stack_size" and empties the stack. The camera is started in onResume and stopped in onPause, so
 * it only runs while the screen is in the foreground.
 */
package com.calmelia.cameraforgoogle

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.flurgle.camerakit.CameraListener
import com.flurgle.camerakit.CameraView
import com.github.zagum.switchicon.SwitchIconView
import com.roger.catloadinglibrary.CatLoadingView

import java.io.File
import java.util.ArrayList

import rebus.permissionutils.AskAgainCallback
import rebus.permissionutils.FullCallback
import rebus.permissionutils.PermissionEnum
import rebus.permissionutils.PermissionManager

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class MainActivity : AppCompatActivity() {
    /**
     * One loading view is reused for every save, shown when captureFrames starts and dismissed
     * when it completes or fails.
     */
    val catView = CatLoadingView()
    private var observable: Observable<String>? = null
    /**
     * Holds the raw JPEG bytes of each picture taken. It is created in onCreate, filled in
     * onPictureTaken and emptied after each save attempt, so a single capture usually leaves
     * exactly one entry.
     */
    var stack: ArrayList<ByteArray>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.App)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        stack = ArrayList()

        findViewById<SwitchIconView>(R.id.focus).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                findViewById<SwitchIconView>(R.id.focus).switchState()
                // The icon state is flipped before it is read, so the focus mode sent to the
                // camera matches the state the icon is now showing.
                if (findViewById<SwitchIconView>(R.id.focus).isIconEnabled()) {
                    findViewById<CameraView>(R.id.cameraView).setFocus(3)
                } else {
                    findViewById<CameraView>(R.id.cameraView).setFocus(1)
                }
            }
        })
        findViewById<ImageView>(R.id.camswich).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                findViewById<CameraView>(R.id.cameraView).toggleFacing()
            }
        })
        findViewById<ImageView>(R.id.galleria).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                gallery()
            }
        })

        findViewById<ImageView>(R.id.snap).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                findViewById<CameraView>(R.id.cameraView).captureImage()
            }
        })

        findViewById<SwitchIconView>(R.id.flash).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                findViewById<SwitchIconView>(R.id.flash).switchState()
                findViewById<CameraView>(R.id.cameraView).toggleFlash()
            }
        })
        findViewById<SwitchIconView>(R.id.timers).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                // While the countdown text is visible a timer is already running, so a second tap
                // is ignored instead of starting another countdown and capture.
                if (findViewById<TextView>(R.id.countDisplay).visibility == View.VISIBLE) return
                findViewById<SwitchIconView>(R.id.timers).switchState()
                CaptureTimer()
            }
        })

        findViewById<CameraView>(R.id.cameraView).setCameraListener(object : CameraListener() {
            // Focus, method and a JPEG quality of 100 are applied each time the camera opens, not
            // once in onCreate.
            override fun onCameraOpened() {
                super.onCameraOpened()
                findViewById<CameraView>(R.id.cameraView).setFocus(1)
                findViewById<CameraView>(R.id.cameraView).setMethod(1)
                findViewById<CameraView>(R.id.cameraView).setJpegQuality(100)
            }

            override fun onCameraClosed() {
                super.onCameraClosed()
            }

            // Each picture is added to the stack and saved right away, so every capture, whether
            // from the button or the timer, opens the editor.
            override fun onPictureTaken(picture: ByteArray?) {
                super.onPictureTaken(picture)
                stack!!.add(picture!!)
                captureFrames()
            }

            override fun onVideoTaken(video: File) {
                super.onVideoTaken(video)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        findViewById<CameraView>(R.id.cameraView).start()
    }

    override fun onPause() {
        findViewById<CameraView>(R.id.cameraView).stop()
        super.onPause()
    }

    /**
     * A 4000 ms countdown ticking every 1000 ms. Each tick shows the whole seconds left by integer
     * division, so 2999 ms shows "2".
     */
    fun CaptureTimer() {
        findViewById<TextView>(R.id.countDisplay).setVisibility(View.VISIBLE)
        object : CountDownTimer(4000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                findViewById<TextView>(R.id.countDisplay).setText("" + millisUntilFinished / 1000)
            }

            // Captures, then hides the countdown and flips the timer icon back, which re-enables
            // the timer button through the visibility check above.
            override fun onFinish() {
                findViewById<CameraView>(R.id.cameraView).captureImage()
                findViewById<TextView>(R.id.countDisplay).setVisibility(View.GONE)
                findViewById<SwitchIconView>(R.id.timers).switchState()
            }
        }.start()
    }

    /**
     * The permission request is not awaited, so the chooser opens at once. Its result comes back
     * to onActivityResult with request code 1.
     */
    fun gallery() {
        AskPermission()
        val intent = Intent()
        intent.setType("image/*")
        intent.setAction(Intent.ACTION_GET_CONTENT)
        startActivityForResult(Intent.createChooser(intent, "Choose Picture"), 1)
    }

    fun AskPermission() {
        PermissionManager.Builder()
                .permission(PermissionEnum.WRITE_EXTERNAL_STORAGE)
                .askAgain(true)
                .askAgainCallback(object : AskAgainCallback {
                    override fun showRequestPermission(response: AskAgainCallback.UserResponse?) {
                        showDialog(response)
                    }
                })
                .callback(object : FullCallback {
                    override fun result(permissionsGranted: ArrayList<PermissionEnum>?, permissionsDenied: ArrayList<PermissionEnum>?, permissionsDeniedForever: ArrayList<PermissionEnum>?, permissionsAsked: ArrayList<PermissionEnum>?) {

                    }
                })
                .ask(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Hands runtime-permission results to PermissionManager so it can invoke the callbacks
        // registered in AskPermission.
        PermissionManager.handleResult(this, requestCode, permissions, grantResults)
    }

    fun showDialog(response: AskAgainCallback.UserResponse?) {
        AlertDialog.Builder(this)
                .setTitle(R.string.permissionTitle)
                .setMessage(R.string.permissionMessage)
                .setPositiveButton(R.string.permissionPositive, object : DialogInterface.OnClickListener{
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        response?.result(true)
                    }
                } )
                .setNegativeButton(R.string.permissionNegative, object : DialogInterface.OnClickListener{
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        response?.result(false)
                    }
                })
                .setCancelable(false)
                .show()
    }

    /**
     * The picture bytes go through shared preferences rather than the intent, and the intent
     * carries only their count.
     */
    fun captureFrames(){
        catView.show(supportFragmentManager, "")
        val editorIntent =  Intent(this, ImageMagicks::class.java)
        observable =  Observable.create(object : Observable.OnSubscribe<String>{
            override fun call(subscriber: Subscriber<in String>?) {
                val preferences = PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
                val editor = preferences.edit()
                // The extra is written to the intent object before onCompleted starts the
                // activity, so ImageMagicks receives the final count.
                editorIntent.putExtra("stack_size", stack!!.size)

                // Keys run from "stacks0" to "stacks(n-1)". For example, a stack of 2 writes
                // "stacks0" and "stacks1", with a stack_size of 2.
                for (i in 0..(stack!!.size)-1) {
                    editor.putString("stacks${i}", Base64.encodeToString(stack!!.get(i), Base64.DEFAULT))
                }

                // apply queues the write, and the values are readable from the same preferences
                // object at once.
                editor.apply()

                subscriber!!.onNext("working")
                subscriber!!.onCompleted()
            }
        })
        // The encoding runs on an IO thread, while the results arrive on the main thread, which
        // dismissing the dialog and starting an activity need.
        observable!!.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Subscriber<String>(){
                    override fun onNext(response: String) {

                    }

                    // The stack is cleared only after the activity is started, so the next capture
                    // begins from an empty stack.
                    override fun onCompleted() {
                        catView.dismiss()
                        startActivity(editorIntent)
                        stack!!.clear()
                    }

                    // The stack is cleared on failure as well, so a failed save is dropped rather
                    // than carried into the next capture.
                    override fun onError(e: Throwable) {
                        catView.dismiss()
                        stack!!.clear()
                        Toast.makeText(this@MainActivity, "" + e.message, Toast.LENGTH_LONG).show()
                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful pick is handled: the chosen image's URI is shown in a toast.
        if(resultCode == Activity.RESULT_OK){
            val selectedimg = data!!.data
            Toast.makeText(this, "Done" + selectedimg.toString(), Toast.LENGTH_LONG).show()
        }
    }
}
