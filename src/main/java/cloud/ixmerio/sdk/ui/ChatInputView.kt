package cloud.ixmerio.sdk.ui

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import cloud.ixmerio.sdk.R

/**
 * Chat text box with a send button; reports its height so the page can keep the chat list above it.
 */
class ChatInputView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    fun interface OnHeightChangeListener {
        fun onHeightChanged(height: Int)
    }

    init {
        inflate(context, R.layout.view_chat_input_ixmerio, this)
    }

    val etChat: EditText = findViewById(R.id.etChat)
    val btSend: Button = findViewById(R.id.btSend)
    val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    var heightChangeListener: OnHeightChangeListener? = null
        private set

    /**
     * A blank text is not sent; a sent text clears the box.
     */
    fun setOnSendMessageListener(listener: (String) -> Unit) {
        btSend.setOnClickListener {
            val message = etChat.text.toString()
            if (message.isNotBlank()) {
                listener(message)
                etChat.text.clear()
            }
        }
    }

    fun setOnHeightChangeListener(listener: OnHeightChangeListener) {
        heightChangeListener = listener
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        heightChangeListener?.onHeightChanged(h)
    }
}
