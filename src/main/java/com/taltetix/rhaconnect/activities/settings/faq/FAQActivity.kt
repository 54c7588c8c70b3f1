/*
 * Hosts the FAQ screen. It builds the list of question-and-answer groups once in onCreate and
 * hands it to QnAAdapter for an expandable RecyclerView. Which questions appear depends on whether
 * a bud or the mock device is connected at that moment, and style phrases for answers are attached
 * only for English. On every resume it sends the user to onboarding when location is off or not
 * permitted, then reports a screen name to analytics that depends on connection state.
 */
package com.taltetix.rhaconnect.activities.settings.faq

import android.content.Context
import android.location.LocationManager
import android.os.Bundle
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.OnboardingActivity
import com.taltetix.rhaconnect.activities.PermissionsActivity
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.permissions.PermissionsManager
import com.taltetix.rhaconnect.utils.GestureHandler
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.firebaseAnalytics
import java.util.Locale

class FAQActivity : PermissionsActivity(), GestureHandler.IGestureHandlerCallback {

    private lateinit var faqAdapter: QnAAdapter
    private lateinit var qnAList: List<QnA>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityView(R.layout.activity_faq)
        setToolbarTitle(resources.getString(R.string.settings_main_faq))

        // Turning off change animations stops the default cross-fade when a question row is
        // rebound after it expands or collapses.
        findViewById<RecyclerView>(R.id.faq_recyclerview).itemAnimator?.apply {
            when (this) {
                is DefaultItemAnimator -> supportsChangeAnimations = false
            }
        }

        // The list is fixed for the activity's life: connecting or disconnecting later does not
        // change it until the activity is created again.
        qnAList = makeQnAs()

        faqAdapter = QnAAdapter(qnAList)

        findViewById<RecyclerView>(R.id.faq_recyclerview).adapter = faqAdapter
    }

    override fun onResume() {
        super.onResume()

        // verify Location Permission
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Both checks must pass. A disabled location service or a missing permission sends the
        // user to onboarding and closes this activity.
        if (!PermissionsManager.checkIfDeviceHasLocationEnabled(locationManager) ||
            !PermissionsManager.checkIfUserHasLocationPermission(this)
        ) {
            startActivityEnterFromLeft(OnboardingActivity::class.java)
            finish()
            return
        }

        // The screen name separates visits with and without a connected device.
        if (DeviceData.isConnected) {
            firebaseAnalytics()?.setCurrentScreen(
                this,
                Tracking.getScreenName("FAQS"),
                Tracking.getScreenName("FAQS")
            )
        } else {
            firebaseAnalytics()?.setCurrentScreen(
                this,
                Tracking.getScreenName("FAQS_PRECONNECTION"),
                Tracking.getScreenName("FAQS_PRECONNECTION")
            )
        }
    }

    /**
     * Users with either bud or the mock device connected get the device questions. Everyone else
     * gets a shorter default set, where some answers carry an underline or bold phrase.
     */
    private fun makeQnAs(): List<QnA> {
        val questionsList = arrayListOf<QnA>()

        if (DeviceData.isLeftBudConnected()
            || DeviceData.isRightBudConnected()
            || DeviceData.isMockDevice
        ) {
            questionsList.add(createQnA(R.string.faq_question_01, R.string.faq_answer_01))
            questionsList.add(createQnA(R.string.faq_question_02, R.string.faq_answer_02))
            questionsList.add(createQnA(R.string.faq_question_03, R.string.faq_answer_03))
            questionsList.add(
                createQnA(
                    questionResId = R.string.faq_question_04,
                    answerResId = R.string.faq_answer_04,
                    boldAnswerResId = R.string.faq_answer_04_bold
                )
            )
            questionsList.add(createQnA(R.string.faq_question_05, R.string.faq_answer_05))
            questionsList.add(createQnA(R.string.faq_question_06, R.string.faq_answer_06))
            questionsList.add(createQnA(R.string.faq_question_08, R.string.faq_answer_08))
        } else {
            questionsList.add(
                createQnA(
                    questionResId = R.string.faq_question_default_01,
                    answerResId = R.string.faq_answer_default_01,
                    underlineAnswerResId = R.string.faq_answer_default_01_underline
                )
            )
            questionsList.add(
                createQnA(
                    questionResId = R.string.faq_question_default_02,
                    answerResId = R.string.faq_answer_default_02,
                    boldAnswerResId = R.string.faq_answer_default_02_bold
                )
            )
            questionsList.add(
                createQnA(
                    questionResId = R.string.faq_question_default_03,
                    answerResId = R.string.faq_answer_default_03
                )
            )
            questionsList.add(
                createQnA(
                    questionResId = R.string.faq_question_default_04,
                    answerResId = R.string.faq_answer_default_04
                )
            )
        }

        return questionsList
    }

    /**
     * Wraps one question with a single answer child, so every group expands to exactly one row.
     */
    private fun createQnA(
        questionResId: Int,
        answerResId: Int,
        boldAnswerResId: Int? = null,
        underlineAnswerResId: Int? = null
    ): QnA {
        val answerList = arrayListOf<Answer>()
        answerList.add(Answer(resources.getString(answerResId)))

        // The style pairs belong to the whole group, and AnswerViewHolder applies them to the
        // answer text by phrase search.
        val styledAnswerList = arrayListOf<Pair<String, AnswerViewHolder.Companion.Styles>>()
        // Style phrases are added only when the default locale's language code is en; in other
        // locales the list stays empty and the answer is shown unstyled. For default_02 in
        // English, the list holds one pair: the bold phrase with BOLD.
        if (Locale.getDefault().language == "en") {
            boldAnswerResId?.let { id ->
                styledAnswerList.add(
                    Pair(
                        resources.getString(id), AnswerViewHolder.Companion.Styles.BOLD
                    )
                )
            }

            underlineAnswerResId?.let { id ->
                styledAnswerList.add(
                    Pair(
                        resources.getString(id), AnswerViewHolder.Companion.Styles.UNDERLINE
                    )
                )
            }
        }

        return QnA(
            resources.getString(questionResId),
            answerList,
            styledAnswerList
        )
    }
}
