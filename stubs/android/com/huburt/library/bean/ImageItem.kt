// Stand-in for com.huburt.library.bean.ImageItem of the image picker library (not available here).
package com.huburt.library.bean

class ImageItem(var path: String? = null, var name: String? = null) : java.io.Serializable
