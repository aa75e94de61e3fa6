package com.belvetec.ang.ui

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.R
import com.belvetec.ang.databinding.ActivityCheckUpdateBinding
import com.belvetec.ang.handler.UpdateCheckerManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Shows the installed version; a tap asks the update server whether a newer one is out. */
class CheckUpdateActivity : BaseActivity() {
    private val binding by lazy { ActivityCheckUpdateBinding.inflate(layoutInflater) }
    private val installedVersion: String
        get() = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithToolbar(binding.root, true, getString(R.string.check_update_title))
        binding.tvVersion.text = getString(R.string.check_update_current, installedVersion)
        binding.layoutCheckUpdate.setOnClickListener { checkForUpdate() }
    }

    override fun dpadInitialFocusView(): View = binding.layoutCheckUpdate

    private fun checkForUpdate() {
        binding.layoutCheckUpdate.isEnabled = false
        showLoading()
        lifecycleScope.launch {
            binding.tvVersion.text = try {
                val result = UpdateCheckerManager.checkForUpdate()
                if (result.isSuccess) {
                    listOfNotNull(
                        getString(R.string.check_update_available, result.version),
                        result.changelog?.takeIf { it.isNotBlank() }
                    ).joinToString("\n\n")
                } else {
                    getString(R.string.check_update_latest, installedVersion)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The manager's messages say what went wrong (no answer, a malformed manifest).
                getString(R.string.check_update_failed, e.message.orEmpty())
            }
            hideLoading()
            binding.layoutCheckUpdate.isEnabled = true
        }
    }
}
