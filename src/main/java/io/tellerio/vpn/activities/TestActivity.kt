/*
 * Screen that shares one row between an edit field and a text view. After every text change it
 * re-weights both views so that each one's share of the width follows its character count.
 */
package io.tellerio.vpn.activities

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import io.tellerio.vpn.R

class TestActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)

        findViewById<EditText>(R.id.edittext).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                recalculateWidth()
            }

        })

    }

    /**
     * A width of 0 with a weight lets the parent LinearLayout split the row's space in proportion
     * to the weights.
     */
    fun getParams(weight: Float): LinearLayout.LayoutParams {
        return LinearLayout.LayoutParams(
            0, // The width is set from the weight.
            ViewGroup.LayoutParams.WRAP_CONTENT,
            weight
        )
    }

    /**
     * Each weight is 1 plus that view's fraction of the combined length. For example, 3 typed
     * characters beside a 9-character label give a total of 12 and weights of 1.25 and 1.75. An
     * empty field counts its hint length instead.
     */
    fun recalculateWidth() {
        val textLength = if (findViewById<EditText>(R.id.edittext).text.isNotEmpty()) {
            findViewById<EditText>(R.id.edittext).text.length
        } else {
            findViewById<EditText>(R.id.edittext).hint.length
        }
        val textLength2 = findViewById<TextView>(R.id.textview).text.length
        val sumLength = textLength + textLength2
        findViewById<EditText>(R.id.edittext).layoutParams =
            getParams(1f + (textLength / sumLength.toFloat()))
        findViewById<TextView>(R.id.textview).layoutParams =
            getParams(1f + (textLength2 / sumLength.toFloat()))
    }
}
