/*
 * Opens scripture and local storage off the main thread, then publishes either a ready BibleModel
 * or an error message as Compose state. Loading starts in init. Until it succeeds, app is null and
 * reading dailySelections throws, so read dailySelections only once app is non-null.
 */
package co.zalvotra.bible

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BibleActivityModel(
    application: Application,
) : AndroidViewModel(application) {
    var app by mutableStateOf<BibleModel?>(null)
        private set
    var error: String? by mutableStateOf(null)
        private set
    var intro by mutableStateOf(false)
    var introRemaining: Long = 0L
    lateinit var dailySelections: DailySelections
        private set

    init {
        viewModelScope.launch {
            runCatching {
                // The catalog, scripture, repository and stored backup are all built on the IO
                // dispatcher, and an exception from any of them goes to onFailure.
                withContext(Dispatchers.IO) {
                    val context = getApplication<Application>()
                    val catalog = ScriptureCatalog(context)
                    val repository = LocalData(context)
                    Triple(
                        Scripture(context, catalog),
                        repository,
                        repository.load(),
                    )
                }
            }.onSuccess { (scripture, repository, backup) ->
                intro = backup.preferences.intro
                // Stored seconds become milliseconds, so 5 becomes 5000.
                introRemaining = backup.preferences.introSeconds * 1_000L
                val bibleApp = BibleModel(scripture, repository, backup)
                dailySelections = DailySelections(
                    application.getSharedPreferences("daily-selections", Context.MODE_PRIVATE),
                    bibleApp.ranges,
                )
                // Assigned last, so anyone seeing a non-null app also finds dailySelections set.
                app = bibleApp
            }.onFailure { failure ->
                error = "Bible App could not open local storage. ${failure.localizedMessage.orEmpty()}"
            }
        }
    }

    override fun onCleared() {
        // Closes the loaded model's data, and does nothing if loading failed.
        app?.data?.close()
    }
}
