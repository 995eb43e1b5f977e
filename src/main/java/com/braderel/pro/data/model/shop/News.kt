/*
 * Room entity in table NewsEntity, with timestamp stored in column date and isPush in is_push. The
 * first constructor sets only type and the fake flag. The second fills newsId, date, title, text,
 * logo and sort, but leaves type at its default fake_news and isFake false. The no-arg constructor
 * serves Room.
 */
package com.braderel.pro.data.model.shop

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.braderel.pro.data.model.base.IHasId

@Entity(tableName = "NewsEntity")
class News : IHasId {

    constructor(isFake: Boolean, type: String) {
        this.type = type
        this.isFake = isFake
    }

    constructor(newsId: String, date: String, title: String, text: String, logo: String, sort: Int) {
        this.newsId = newsId
        this.timestamp = date
        this.title = title
        this.text = text
        this.logo = logo
        this.sort = sort
    }

    constructor()

    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var newsId: String = ""
    @ColumnInfo(name = "date")
    var timestamp: String = ""
    var title: String = ""
    var logo: String = ""
    var text: String = ""
    /**
     * Stays fake_news unless the first constructor or a later assignment sets it, and it chooses
     * the branch in uniqueValue.
     */
    var type: String = "fake_news"
    var isFake: Boolean = false
    /**
     * Set for news that came by push; deleteNewsList removes only these.
     */
    @ColumnInfo(name = "is_push")
    var isPush: Boolean = false

    override val uniqueId: String get() =
        newsId

    override fun uniqueValue(): Int {
        // For fake_news and news, the hash is taken over isFake, title and timestamp joined into
        // one string. For promo, only logo counts. Any other type returns 0, so all such items
        // share one value.
        return when (type) {
            "fake_news" -> {
                "$isFake$title$timestamp".hashCode()
            }
            "news" -> {
                "$isFake$title$timestamp".hashCode()
            }
            "promo" -> {
                logo.hashCode()
            }
            else -> {
                0
            }
        }
    }

    override fun toString(): String {
        return "News(newsId='$newsId', timestamp='$timestamp', title='$title', logo='$logo', text='$text', type='$type', isFake=$isFake, sort=$sort)"
    }

    var sort: Int = 0

}
