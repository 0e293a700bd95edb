package com.garmerix.core

import android.content.Intent
import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.garmerix.core.data.User
import com.garmerix.core.enums.InitResponse
import com.garmerix.core.enums.StorageKey
import com.garmerix.core.net.GarmeRixClient
import com.garmerix.core.storage.LocalStorage
import com.garmerix.core.utils.Utils
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

abstract class SplashActivityBase(val appVersion: String, extraSteps: Int = 0, private val disableNightMode: Boolean = true, protected val initNeeded: Boolean = false) : AppCompatActivity() {
    //Global static
    companion object {
        var client: GarmeRixClient? = null
        var loggedInUser: User? = null
        var initResponse = InitResponse.OK
    }

    open val startingWait = 300L
    open val stageWait = 100L
    /**
     * Three increaseProgress calls come from initData; extraSteps leaves room for subclass calls,
     * e.g. extraSteps = 2 gives a bar max of 5.
     */
    private val steps = 3 + extraSteps
    private var progressView: ProgressBar? = null
    private var loadingTextView: TextView? = null
    //Control variables
    private val _progress = MutableLiveData<Int>().apply { value = 0 }
    private var progress: LiveData<Int> = _progress
    private val initResult = CompletableDeferred<Boolean>()
    val loginResult = CompletableDeferred<Boolean>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        //Set control variables
        progressView = findViewById(R.id.splashProgress)
        loadingTextView = findViewById(R.id.splashLoadingText)
        progressView?.max = steps
        //Observer
        progress.observe(this, Observer { progressView?.progress = it })
        //Disable night mode
        Utils.disableNightMode(disableNightMode)
        //Start main process
        lifecycleScope.launch(Dispatchers.Default) {
            // Runs off the main thread, so the sleeps and runBlocking in initData do not freeze
            // the UI. The job is cancelled when this activity is destroyed, so a splash destroyed
            // by recreation opens no home page; the recreated one runs its own.
            initData()
            ensureActive()
            openHomePage(intent)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        progressView = null
        loadingTextView = null
    }

    //Base initialization
    protected open fun initData() {
        // startingWait and stageWait are milliseconds; the defaults give at least 300 + 3 × 100 =
        // 600 ms before the home page opens.
        Thread.sleep(startingWait)
        initAds()
        initBaseUrl()
        initClient()
        initDatabase()
        increaseProgress()
        client?.let {
            runBlocking {
                if (initNeeded) {
                    it.getVersion(appVersion) {
                        initResponse = it
                        initResult.complete(true)
                    }
                }
                else initResult.complete(true)
                // Blocks this background coroutine until initResult completes; with initNeeded,
                // that waits for the getVersion callback. If client is null, this wait is skipped.
                initResult.await()
            }
        }
        //Second interation
        increaseProgress()
        // Stops after two progress steps when the version check fails, so loginResult is never
        // completed here.
        if (initResponse != InitResponse.OK) return
        //Try login data
        val username = LocalStorage.get(this, StorageKey.USERNAME)
        val password = LocalStorage.get(this, StorageKey.PASSWORD)
        // Login is tried only when both stored values are non-empty; otherwise loginResult
        // completes at once. Subclasses complete it from login.
        if (username.isNotEmpty() && password.isNotEmpty()) login(username, password)
        else loginResult.complete(true)
        increaseProgress()
    }

    //Progress update
    protected fun increaseProgress() {
        // LiveData value must be set on the main thread, and initData runs on a background
        // coroutine.
        runOnUiThread { _progress.value = _progress.value?.plus(1) }
        //Wait
        Thread.sleep(stageWait)
    }

    //Once initialization finished. Open home page
    abstract fun openHomePage(intent: Intent)

    //Login method
    abstract fun login(username: String, password: String)

    //Initialize database
    abstract fun initDatabase()

    //Initialize ads
    abstract fun initAds()

    //Initialize base url
    abstract fun initBaseUrl()

    //Initialize the backend client
    abstract fun initClient()
}
