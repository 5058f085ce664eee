/*
 * Lets the signed-in user write a moment, attach images and publish it. On view creation it loads
 * the stored auth record and account name, wires the buttons and sets up a four-column image grid.
 * Adding images first passes a permission check that either opens the picker at once or asks
 * EasyPermissions, whose result comes back through onRequestPermissionsResult and reopens the
 * picker. Picked images are stored in selectedImages and shown in the grid adapter. Publishing
 * uploads them in parallel under fresh UUIDs, then sends the text with those UUIDs and pops the
 * fragment when the request returns code 0.
 */
package com.lannono.android.ui.moment_creation

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import butterknife.BindView
import butterknife.ButterKnife

import com.huburt.library.ImagePicker
import com.huburt.library.bean.ImageItem
import com.huburt.library.util.Utils
import com.huburt.library.view.GridSpacingItemDecoration
import com.lannono.android.R
import com.lannono.android.data.MomentsModel
import com.lannono.android.data.database.AppDatabase
import com.lannono.android.ui.image_picker.ImagePickerAdapter
import com.qmuiteam.qmui.kotlin.onClick
import com.qmuiteam.qmui.widget.QMUITopBar

import java.io.File
import java.util.UUID

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import pub.devrel.easypermissions.EasyPermissions

class CreateMomentFragment : Fragment(), EasyPermissions.PermissionCallbacks,
    ImagePicker.OnPickImageResultListener {
    @BindView(R.id.add_image_btn)
    lateinit var mAddImageBtn: ImageButton
    @BindView(R.id.cancel_btn)
    lateinit var mCancelBtn: Button
    @BindView(R.id.publish_moment_btn)
    lateinit var mPublishBtn: Button
    @BindView(R.id.topbar)
    lateinit var mTopBar: QMUITopBar
    @BindView(R.id.recycler_view)
    lateinit var mRecyclerView: RecyclerView
    @BindView(R.id.moment_content)
    lateinit var mContent: TextView
    @BindView(R.id.edit_btn)
    lateinit var mEditBtn: ImageButton
    @BindView(R.id.moment_image_area)
    lateinit var mImageArea: LinearLayoutCompat
    @BindView(R.id.username)
    lateinit var mName: TextView

    /**
     * Each picker result replaces this list. The publish handler reads it when the button is
     * clicked, so it holds the last picked set.
     */
    var selectedImages = ArrayList<ImageItem>()
    private var momentsModel = MomentsModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_create_moment, container, false)
        ButterKnife.bind(this, view)
        // The auth row with key 0 is looked up once here. If it is absent, the name stays unset
        // and the publish button does nothing.
        val auth = AppDatabase.getInstance().authDao().getAuth(0)
        if (auth != null) {
            val account = AppDatabase.getInstance().accountDao().getAccount(auth.accountId)
            mName.text = account?.name
        }

        mCancelBtn.onClick {
            activity?.supportFragmentManager?.popBackStack()
        }

        mAddImageBtn.onClick {
            openImagePicker()
        }

        // Upload the selected images first, then publish the moment with their ids
        mPublishBtn.onClick {
            if (auth == null) {
                return@onClick
            }
            // The text is read on the click thread before the coroutine starts, so the view is not
            // touched from the background.
            val text = mContent.text.toString()
            GlobalScope.launch {
                // uploadImage reports false for an empty list, so the isEmpty check lets a
                // text-only moment publish with no ids. With zero images it returns (false, [])
                // and publishMoment still runs. With two images and one failed upload it also
                // returns (false, []), but nothing is published.
                uploadImage(auth.phone, auth.token, auth.accountId, selectedImages) { success, uuids ->
                    if (success || selectedImages.isEmpty()) {
                        publishMoment(auth.phone, auth.token, auth.accountId, text, uuids) { code ->
                            activity?.runOnUiThread {
                                if (code == 0) {
                                    activity?.supportFragmentManager?.popBackStack()
                                }
                            }
                        }
                    }
                }
            }
        }

        // The four columns here must match the span count given to GridSpacingItemDecoration
        // below, or the spacing is computed for the wrong layout.
        mRecyclerView.layoutManager = GridLayoutManager(context!!, 4)
        mRecyclerView.adapter = ImagePickerAdapter(ArrayList<ImageItem>())
        (mRecyclerView.adapter as ImagePickerAdapter).setListener(object :
            ImagePickerAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                // Clicking a thumbnail opens the library's review screen at that position. Its
                // result returns through onImageResult.
                ImagePicker.review(context!!, position, this@CreateMomentFragment)
            }
        })

        val spacing = Utils.dp2px(context!!, 2f)
        mRecyclerView.addItemDecoration(GridSpacingItemDecoration(4, spacing, false))

        return view
    }

    private fun openImagePicker() {
        // The picker opens only when all four permissions are already held. Otherwise a request is
        // made, and onPermissionsGranted calls back here.
        checkAllPermissions {
            ImagePicker.pick(context!!, this@CreateMomentFragment)
        }
    }

    override fun onImageResult(imageItems: ArrayList<ImageItem>) {
        (mRecyclerView.adapter as ImagePickerAdapter).updateData(imageItems)
        selectedImages = imageItems

        for (image in imageItems) {
            Log.i("onImageResult", image.name + "|" + image.path)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ImagePicker.clear()
    }

    /**
     * This code is shared by the request in checkAllPermissions and both EasyPermissions
     * callbacks, which ignore any other code.
     */
    val PHOTO_PERMISSION_REQUEST_CODE = 1432

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        if (requestCode == PHOTO_PERMISSION_REQUEST_CODE) {
            Toast.makeText(context, "咖摄会没有获得您的授权无法访问相册", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        if (requestCode == PHOTO_PERMISSION_REQUEST_CODE) {
            // This re-enters openImagePicker, which checks all four permissions again, so the
            // picker opens only once every one is held.
            openImagePicker()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Without this forwarding, EasyPermissions never calls onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(
            requestCode, permissions, grantResults, this)
    }

    private fun isIgnoringBatteryOptimizations(): Boolean {
        val powerManager = activity?.getSystemService(Context.POWER_SERVICE) as PowerManager
        val pkgName: String = context!!.packageName
        return powerManager.isIgnoringBatteryOptimizations(pkgName)
    }

    private fun requestIgnoreBatteryOptimizations() {
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        intent.data = Uri.parse("package:${context!!.packageName}")
        startActivityForResult(intent, 1001)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1001 matches the request in requestIgnoreBatteryOptimizations. After the settings screen
        // returns, the exemption is checked directly rather than through resultCode, and a toast
        // is shown if it is still off.
        if (requestCode == 1001 && !isIgnoringBatteryOptimizations()) {
            Toast.makeText(context, "咖摄会没有获得您的授权，好友的消息将无法及时获取", Toast.LENGTH_SHORT).show()
        }
    }

    private fun checkAllPermissions(onAllGranted: () -> Unit) {
        val perms = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
        )

        // A single missing permission flips the flag. The request then lists all four permissions,
        // whether granted or not.
        var isAllGranted = true
        for (perm in perms) {
            if (!EasyPermissions.hasPermissions(context!!, perm)) {
                isAllGranted = false
            }
        }

        if (!isAllGranted) {
            EasyPermissions.requestPermissions(
                this,
                getString(R.string.rationale_photo_and_camera),
                PHOTO_PERMISSION_REQUEST_CODE,
                perms[0], perms[1], perms[2], perms[3]
            )
        } else {
            onAllGranted()
        }
    }

    /**
     * Uploads each image in parallel and reports through the callback whether every upload
     * returned 0, together with the ids used. For an empty list it reports false with no ids,
     * which the publish handler treats as the text-only case.
     */
    suspend fun uploadImage(phone: String, token: String, accountId: Int,
                            images: ArrayList<ImageItem>,
                            callback: (Boolean, ArrayList<String>) -> Unit) {
        if (images.isEmpty()) {
            callback(false, ArrayList())
            return
        }
        var isAllSuccess = true
        val uuids = ArrayList<String>()
        // One lowercase random UUID is made per image, in the same order as images, so job i
        // uploads under uuids[i].
        for (image in images) {
            uuids.add(UUID.randomUUID().toString().toLowerCase())
        }

        val jobs = ArrayList<Deferred<Int>>()
        images.forEachIndexed { i, image ->
            val uuid = uuids[i]
            // Each upload runs in its own GlobalScope coroutine, so the uploads proceed in
            // parallel while this function awaits them below.
            jobs.add(GlobalScope.async {
                Log.i("upload image", "${uuid} ${i} ${Thread.currentThread().id}")
                momentsModel.executeUploadImageRequest(phone, token, accountId, uuid, File(image.path))
            })
        }

        // Every job is awaited in order, even after a failure, so the callback fires only after
        // all uploads finish.
        jobs.forEach { job ->
            if (job.await() != 0) {
                isAllSuccess = false
            }
        }

        // Any failure empties the id list. For example, three images with results 0, 2, 0 give
        // callback(false, []).
        if (!isAllSuccess) {
            uuids.clear()
        }

        callback(isAllSuccess, uuids)
    }

    /**
     * Passes the text and uploaded image ids to MomentsModel and hands its integer result straight
     * to the callback. The publish handler treats 0 as success.
     */
    fun publishMoment(phone: String, token: String, accountId: Int, text: String,
                      uuids: ArrayList<String>,
                      callback: (Int) -> Unit) {
        momentsModel.doCreateMomentRequest(phone, token, accountId, text, uuids) {
            callback(it)
        }
    }
}
