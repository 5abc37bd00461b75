package io.live4

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.widget.LinearLayout
import android.widget.LinearLayout.LayoutParams as LinearLayoutParams
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.vg.util.SentryUtil

import io.live4.model.DismissComment
import io.live4.model.IComment
import io.live4.model.SystemComment

import org.jsoup.Jsoup
import org.slf4j.LoggerFactory

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject
import rx.subjects.UnicastSubject
import rx.subscriptions.CompositeSubscription

/**
 * Renders comment rows into fbComments inside the fbCommentsWrapper scroller and tracks each row
 * by comment id, so later pulls can edit rows in place and duplicate ids are dropped.
 */
class LiveCommentsView(private val baseContext: Context, private val appState: AppState, private val fbComments: LinearLayout, private val fbCommentsWrapper: ScrollView, private val newCommentPopup: TextView) {
  private val systemComments = PublishSubject.create<SystemComment>()
  /**
   * A UnicastSubject allows only one subscriber, so it is replaced with a fresh one whenever the
   * comments subscription ends; liveCommentsView reads the current instance at call time.
   */
  private var streamComments = UnicastSubject.create<SystemComment>()
  /**
   * Maps comment id to its row view; it is read and written on the main thread inside the
   * listeners, and an id present here blocks any further comment with that id.
   */
  private val commentViews = HashMap<String, View>()
  private val systemAvatar: Drawable = baseContext.getDrawable(R.drawable.system_comment_icon)

  /**
   * Clears old rows first so ids from a previous session do not suppress the new stream, then
   * merges realtime comments with anything sent through postStreamComment, listing oldest at top.
   */
  internal fun liveCommentsView(pulledComments: Observable<List<IComment>>, realtimeNewComments: Observable<out IComment>): Subscription {
    resetComments()
    return _liveCommentsView(
        pulledComments,
        Observable.merge(realtimeNewComments, streamComments.asObservable()),
        false
    )
  }

  internal fun postSystemComment(comment: SystemComment) {
    // Every system or stream comment gets the system icon as avatar, replacing whatever avatar it
    // carried.
    comment.avatar = Observable.just(systemAvatar)
    systemComments.onNext(comment)
  }

  internal fun postStreamComment(comment: SystemComment) {
    comment.avatar = Observable.just(systemAvatar)
    streamComments.onNext(comment)
  }

  /**
   * The dismissal travels through the same system stream; the new-comment handler takes its
   * message as the id of the row to remove.
   */
  internal fun dismissComment(id: String) {
    systemComments.onNext(DismissComment(id))
  }

  /**
   * System comments have no pulled list and are shown newest first, at the top.
   */
  internal fun systemCommentsView(): Subscription {
    return _liveCommentsView(Observable.empty(), systemComments.asObservable(), true)
  }

  private fun _liveCommentsView(pulledComments: Observable<List<IComment>>, realtimeNewComments: Observable<out IComment>, newestFirst: Boolean): Subscription {
    // Newest-first lists pin rows to the top; chronological lists pin them to the bottom so short
    // lists sit near the latest entry.
    fbComments.gravity = if (newestFirst) Gravity.TOP else Gravity.BOTTOM
    val all = CompositeSubscription()
    // listen for clicks on popup telling about new comment
    newCommentPopup.setOnClickListener {
      // scroll to the end
      fbCommentsWrapper.scrollTo(0, fbComments.bottom)
      newCommentPopup.visibility = View.INVISIBLE
    }
    // listen for manual scroller end to hide the popup telling about new comment
    fbCommentsWrapper.viewTreeObserver.addOnScrollChangedListener {
      // Counts as at bottom when the content end is within 42 px of the viewport end, e.g. content
      // 1000, viewport 400, scrollY 560 gives 958 <= 960, true.
      val isAtBottom = (fbComments.measuredHeight - 42) <= fbCommentsWrapper.scrollY + fbCommentsWrapper.height
      if (isAtBottom) {
        newCommentPopup.visibility = View.INVISIBLE
      }
    }

    // Shared so the listeners built below use one upstream subscription to the pulled list instead
    // of each starting their own.
    val pulledCommentsShared = pulledComments.share()

    // Each pulled list is flattened; comments whose id already has a row only get their message
    // text updated.
    val commentEditedListener = pulledCommentsShared
        .concatMapIterable { it }
        .filter { commentViews.containsKey(it.id) }
        .observeOn(AndroidSchedulers.mainThread())
        .doOnNext {
          // The filter above only passes ids that already have a row.
          val view = commentViews[it.id]!!
          val message = view.findViewWithTag<TextView>(FB_COMMENT_TAG_MESSAGE)
          if (message.text != it.message) {
            log.debug("> Edited facebook comment: from:{} {} => {}", it.authorName, message.text, it.message)
            message.text = it.message
          }
        }
    val commentDeletedListener = pulledCommentsShared
        .concatMapIterable { it.map { it.id }.filterNotNull().toSet().let { ids -> commentViews.keys.filterNot { ids.contains(it) } } }
        .observeOn(AndroidSchedulers.mainThread())
        .doOnNext {
          log.debug("> Deleted facebook comment: id={}", it)
          fbComments.removeView(commentViews[it])
          commentViews.remove(it)
        }
    val newCommentsListener = pulledCommentsShared
        .concatMapIterable { it }
        .filter { commentViews.containsKey(it.id).not() }
        .mergeWith(realtimeNewComments)
        .observeOn(AndroidSchedulers.mainThread())
        .filter { commentViews.containsKey(it.id).not() }
        .doOnNext {
          log.debug("> New comment {} {}", newestFirst, it)
          if (it is DismissComment) {
            fbComments.removeView(commentViews[it.message ?: ""])
            commentViews.remove(it.message ?: "")
          } else {
            // Hides the placeholder added by attachCommentsPlaceholder once a real comment
            // arrives.
            val willAppearMsg = fbCommentsWrapper.findViewWithTag<View>(COMMENTS_WILL_APPEAR)
            willAppearMsg?.let { it.visibility = View.GONE }

            val view = makeComment(it, all)
            if (newestFirst) {
              fbComments.addView(view, 0)
              // Posted so the scroll runs after the new row is laid out.
              fbCommentsWrapper.post {
                fbCommentsWrapper.fullScroll(ScrollView.FOCUS_UP)
              }
            } else {
              fbComments.addView(view)
              // Measured before layout of the new row, so the check reflects the position prior to
              // this comment; if the reader was at the bottom the list follows, otherwise the
              // popup offers a jump.
              val isAtBottom = (fbComments.measuredHeight - 42) <= fbCommentsWrapper.scrollY + fbCommentsWrapper.height
              if (isAtBottom) {
                log.debug("> Scroll position: bottom")
                newCommentPopup.visibility = View.INVISIBLE
                activateAutoScroll(true)
              } else {
                log.debug("> Scroll position: higher then bottom")
                newCommentPopup.visibility = View.VISIBLE
                activateAutoScroll(false)
              }
            }
            // Stored after the view is added; a comment with a null id is keyed by an empty
            // string, so a second null-id comment is filtered out as a duplicate.
            commentViews.put(it.id ?: "", view)
          }
        }
    // Unsubscribing the returned CompositeSubscription also ends avatar loads that makeComment
    // added to it.
    all.add(
        Observable.merge(commentEditedListener, Observable.empty(), newCommentsListener)
            .doOnUnsubscribe {
              log.debug("liveCommentsView unsubscribe")
              streamComments = UnicastSubject.create()
            }
            .subscribe(SentryUtil.logErrorObserver("comments error", log))
    )
    return all
  }

  /**
   * Builds a horizontal row of avatar, then a vertical column of author name over message; the row
   * has a bottom margin of 20.
   */
  private fun makeComment(it: IComment, all: CompositeSubscription): LinearLayout {
    val wrapperLayoutParams = LinearLayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT
    )
    wrapperLayoutParams.setMargins(0, 0, 0, 20)
    val wrapperLayout = LinearLayout(baseContext)
    wrapperLayout.orientation = LinearLayout.HORIZONTAL
    wrapperLayout.layoutParams = wrapperLayoutParams

    wrapperLayout.addView(userPic(it, all))

    val nameAMessageLayoutParams = LinearLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    nameAMessageLayoutParams.setMargins(0, 8, 0, 8)
    val nameAMessage = LinearLayout(baseContext)
    nameAMessage.orientation = LinearLayout.VERTICAL
    nameAMessage.layoutParams = nameAMessageLayoutParams
    nameAMessage.addView(name(it))
    nameAMessage.addView(message(it))
    wrapperLayout.addView(nameAMessage)
    return wrapperLayout
  }

  private fun name(it: IComment): TextView {
    val textView = TextView(baseContext)
    textView.setTypeface(null, Typeface.BOLD)
    textView.setTextColor(white())
    // Rows from the system author are drawn in tinted white instead of white.
    if (it.authorId == LIVE4SYSTEM) {
      textView.setTextColor(tintedWhite())
    }
    textView.text = it.authorName ?: baseContext.getString(R.string.anonymousFox)
    return textView
  }

  private fun message(it: IComment): TextView {
    val message = TextView(baseContext)
    message.setTextColor(white())
    message.text = it.message
    message.setTag(FB_COMMENT_TAG_MESSAGE)
    if (it.authorId == LIVE4SYSTEM) {
      message.setTextColor(tintedWhite())
      // Only a literal "<a>" tag triggers link handling, and only the first anchor becomes
      // clickable.
      if ((it.message ?: "").contains("<a>")) {
        val rawMessage = it.message ?: ""
        val a = Jsoup.parse(rawMessage)
            .getElementsByTag("a")
            .first()
        val linkHtml = a.outerHtml()
        // The anchor markup is replaced by its text, so its start index still holds in the new
        // string; "Tap <a>here</a> now" gives start 4, text "Tap here now", end 8.
        val startIndex = rawMessage.indexOf(linkHtml)
        val modified = rawMessage.replace(linkHtml, a.text())
        val spannableString = SpannableString(modified)
        val endIndex = startIndex + a.text().length
        spannableString.setSpan(object : ClickableSpan() {
          // Clicking calls the comment's own onClick only when it is a SystemComment.
          override fun onClick(widget: View) {
            log.debug("> System comment text clicked")
            if (it is SystemComment) {
              it.onClick.invoke(it)
            }
          }

          override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.setUnderlineText(true)
          }
        }, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        message.setText(spannableString)
        // Without a LinkMovementMethod the ClickableSpan would not receive taps.
        message.movementMethod = LinkMovementMethod.getInstance()
      }
    }
    return message
  }

  private fun userPic(it: IComment, all: CompositeSubscription): LinearLayout {
    val wrapper = LinearLayout(baseContext)
    wrapper.orientation = LinearLayout.VERTICAL
    // Avatar box is square, with its side chosen by the device SDK level.
    val width = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) 121 else 50
    val wrapperParams = LinearLayoutParams(width, width)
    wrapperParams.setMargins(20, 0, 10, 0)
    wrapper.layoutParams = wrapperParams
    if (it.authorId == LIVE4SYSTEM) {
      wrapper.alpha = 0.42f
    }
    // Avatar loads on the io scheduler, keeps only the last drawable emitted and sets it on the
    // main thread; comments without an avatar get the default round image.
    it.avatar?.let { avatar ->
      all.add(avatar
          .doOnError { throwable -> log.error("can't load userpic for {}", it.authorId, throwable) }
          .ignoreErrors()
          .takeLast(1)
          .observeOn(AndroidSchedulers.mainThread())
          .subscribeOn(Schedulers.io())
          .subscribe(
              { wrapper.background = it },
              SentryUtil.logSentryError("show loaded avatar", log)
          )
      )
    } ?: run { wrapper.background = baseContext.getDrawable(R.drawable.nouser_round) }
    return wrapper
  }

  private fun white() = ContextCompat.getColor(baseContext, R.color.live4_white)
  private fun tintedWhite() = ContextCompat.getColor(baseContext, R.color.live4_white_tinted)

  /**
   * Turning on scrolls to the end after pending layout; turning off disables the scroll view
   * instead of scrolling.
   */
  fun activateAutoScroll(activate: Boolean) {
    if (activate) {
      fbCommentsWrapper.post {
        fbCommentsWrapper.fullScroll(ScrollView.FOCUS_DOWN)
      }
    } else {
      fbCommentsWrapper.isEnabled = false
    }
  }

  private fun resetComments() {
    // Clearing the map along with the views lets ids seen earlier be shown again.
    fbComments.removeAllViewsInLayout()
    commentViews.clear()
  }

  fun attachCommentsPlaceholder() {
    val placeholder = TextView(baseContext)
    val params = LinearLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    params.setMargins(16, 0, 0, 20)
    placeholder.layoutParams = params
    placeholder.setTextColor(baseContext.getResources().getColor(R.color.live4_lightgray))
    placeholder.text = baseContext.getResources().getString(R.string.comments_will_appear_here)
    // This tag is how the new-comment handler finds and hides the placeholder.
    placeholder.tag = COMMENTS_WILL_APPEAR
    fbComments.addView(placeholder)
  }

  companion object {
    val COMMENTS_WILL_APPEAR = "comments_will_appear"
    private val log = LoggerFactory.getLogger(LiveCommentsView::class.java)

    /**
     * Tag placed on each message TextView so the edit listener can find it inside a row.
     */
    private var FB_COMMENT_TAG_MESSAGE = "message"
    /**
     * Author id marking system comments, which get tinted text, a faded avatar and clickable
     * links.
     */
    const val LIVE4SYSTEM = "_live4system"
  }
}
