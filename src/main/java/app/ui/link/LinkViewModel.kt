/*
 * Backs a form that links the current player's account to an email and a hashed password. Compose
 * state holds the typed email and password, the form mode and the outcome, which the UI observes.
 * initForm sets the starting mode from the player's stored email and clears both fields. link and
 * update check the input and show a snackbar message when it is bad, while override and retrieve
 * return silently. Each of the four sends a LinkRequest with a different third argument. The
 * inProgress flag blocks a second request until the running coroutine finishes, and only link can
 * move mode to Choice.
 */
package app.ui.link

import android.util.Patterns
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.images.PasswordHasher
import app.network.ApiService
import app.ui.AppViewModel
import com.velteno.ixdaza.R
import com.velteno.common.network.model.LinkRequest
import kotlinx.coroutines.launch

class LinkViewModel : ViewModel() {
  /**
   * The typed text is stored as entered; whitespace is removed only from the copy that is sent,
   * never written back here.
   */
  var email: MutableState<String> = mutableStateOf("")
    private set
  var password: MutableState<String> = mutableStateOf("")
    private set
  var mode: MutableState<FormState> = mutableStateOf(FormState.Default)
    private set
  var result: MutableState<LinkResult?> = mutableStateOf(null)
    private set
  /**
   * Not Compose state, so the UI does not observe it; it only guards against starting overlapping
   * requests.
   */
  private var inProgress = false

  init {
    initForm()
  }

  private fun isValidEmail(email: String): Boolean {
    return Patterns.EMAIL_ADDRESS.matcher(email).matches()
  }

  private fun stripWhitespace(email: String): String {
    return email.replace("\\s".toRegex(), "")
  }

  fun initForm() {
    AppViewModel.instance.player.value?.email?.let {
      // The literal string "null" counts as no email. When the player or its email is null, mode
      // keeps its current value.
      mode.value = if (it.isNotEmpty() && (it != "null")) FormState.Update else FormState.Default
    }
    // Cleared on every call, so the form reopens empty even when mode stays Update.
    email.value = ""
    password.value = ""
  }

  fun link() {
    if (inProgress) return
    val enteredEmail = stripWhitespace(email.value)
    // The password is checked before the email, so when both are bad only the password message is
    // shown.
    if (password.value.isEmpty()) {
      AppViewModel.instance.displaySnackMessage(AppViewModel.instance.resources.getString(R.string.LINK_BAD_PASSWORD_FORMAT))
      return
    }
    if (enteredEmail.isNotEmpty() && isValidEmail(enteredEmail)) {
      inProgress = true
      viewModelScope.launch {
        // A null third argument marks a plain link request; the password leaves only as its hash.
        val (player, err) = ApiService.instance.link(LinkRequest(enteredEmail, PasswordHasher.hash(password.value), null))
        if (player != null) {
          result.value = LinkResult.SUCCESS
          mode.value = FormState.Result
        }
        else err?.value?.let {
          // 23 rejects the credentials, 21 lets the user choose how to proceed
          if (it.internalCode == 23) {
            result.value = LinkResult.BAD_CREDENTIALS
            mode.value = FormState.Result
          } else if (it.internalCode == 21) {
            mode.value = FormState.Choice
          }
        }
        // Reached after every outcome. When there is no player and no error value, or the code is
        // neither 23 nor 21, result and mode keep their previous values.
        inProgress = false
      }
    } else AppViewModel.instance.displaySnackMessage(AppViewModel.instance.resources.getString(R.string.LINK_BAD_EMAIL_FORMAT))
  }

  fun override() {
    val enteredEmail = stripWhitespace(email.value)
    // Bad or empty input returns without any message, unlike in link and update.
    if (inProgress || enteredEmail.isEmpty() || !isValidEmail(enteredEmail) || password.value.isEmpty()) return
    inProgress = true
    viewModelScope.launch {
      val (player, err) = ApiService.instance.link(LinkRequest(enteredEmail, PasswordHasher.hash(password.value), "override"))
      if (player != null) {
        result.value = LinkResult.SUCCESS
        mode.value = FormState.Result
      }
      else if (err != null) {
        result.value = LinkResult.BAD_CREDENTIALS
        mode.value = FormState.Result
      }
      inProgress = false
    }
  }

  fun retrieve() {
    val enteredEmail = stripWhitespace(email.value)
    if (inProgress || enteredEmail.isEmpty() || !isValidEmail(enteredEmail) || password.value.isEmpty()) return
    inProgress = true
    viewModelScope.launch {
      val (player, err) = ApiService.instance.link(LinkRequest(enteredEmail, PasswordHasher.hash(password.value), "retrieve"))
      if (player != null) {
        result.value = LinkResult.SUCCESS
        mode.value = FormState.Result
      }
      else if (err != null) {
        result.value = LinkResult.BAD_CREDENTIALS
        mode.value = FormState.Result
      }
      inProgress = false
    }
  }

  /**
   * Follows the same checks as link but sends "update". Every error maps to BAD_CREDENTIALS, so
   * this path never reaches Choice.
   */
  fun update() {
    if (inProgress) return
    val enteredEmail = stripWhitespace(email.value)
    if (password.value.isEmpty()) {
      AppViewModel.instance.displaySnackMessage(AppViewModel.instance.resources.getString(R.string.LINK_BAD_PASSWORD_FORMAT))
      return
    }
    if (enteredEmail.isNotEmpty() && isValidEmail(enteredEmail)) {
      inProgress = true
      viewModelScope.launch {
        val (player, err) = ApiService.instance.link(LinkRequest(enteredEmail, PasswordHasher.hash(password.value), "update"))
        if (player != null) {
          result.value = LinkResult.SUCCESS
          mode.value = FormState.Result
        }
        else if (err != null) {
          result.value = LinkResult.BAD_CREDENTIALS
          mode.value = FormState.Result
        }
        inProgress = false
      }
    } else AppViewModel.instance.displaySnackMessage(AppViewModel.instance.resources.getString(R.string.LINK_BAD_EMAIL_FORMAT))
  }

  /**
   * Default and Update come from initForm, Choice only from link, and Result is set once any
   * request gets a player or a handled error.
   */
  enum class FormState {
    Default,
    Update,
    Choice,
    Result
  }

  enum class LinkResult {
    SUCCESS,
    BAD_CREDENTIALS
  }
}
