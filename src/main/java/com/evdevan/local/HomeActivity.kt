/*
 * Landing screen with two cards: one opens MainActivity to take photos, the other opens
 * GalleryActivity to browse them. Each tap starts a new activity on top of this one, which is
 * never finished here.
 */
package com.evdevan.local

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.evdevan.local.databinding.ActivityHomeBinding

/**
 * 主页：点「拍照」进相机；点「相册」进相册浏览。
 */
class HomeActivity : AppCompatActivity() {

    private lateinit var binding: ActivityHomeBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.cardCamera.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
        }
        binding.cardAlbum.setOnClickListener {
            startActivity(Intent(this, GalleryActivity::class.java))
        }
    }
}
