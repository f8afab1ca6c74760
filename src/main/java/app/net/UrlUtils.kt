/*
 * Builds and checks the app's request addresses. It appends short MD5 suffixes, formats encrypted
 * payloads into request templates, and chooses between these forms by config and channel. Most
 * hashing goes through md5Suffix over host, path and a salt string from PathHelper.
 * buildUrlWithHash and hashUrl use the same salt and input layout, so a suffix added by one is
 * recognised by the other. getPageId chains buildUrlByMode and HttpHelper to ask a server for an
 * id, and getUsableUrl and getUrlByMode pick the address form for an id or a link.
 */
package app.net

import app.config.ConfigManager
import app.styleable.ChannelManager
import java.math.BigInteger
import java.net.URI
import java.security.MessageDigest

object UrlUtils {

    fun buildUrlWithHash(originUrl: String, bHttps: Boolean = true, bAddMd5: Boolean = true): String {
        try {
            val uri = URI(originUrl)
            val scheme = uri.scheme //协议（http/https）
            val host = uri.authority //域名+端口
            var path = uri.path //路径
            val query = uri.query //问号后参数
            // A "?" at index 0 returns the input unchanged. If the text after the first "?" equals
            // hashUrl of the part before it, the suffix is already there and the address comes
            // back as is, so repeated calls do not append twice.
            val questionMarkIndex = originUrl.indexOf("?")
            if (questionMarkIndex == 0) {
                return originUrl
            } else if (questionMarkIndex > 0) {
                //出现重复计算问题，可能是参数后面已经附加了正确的md5
                val notParamUrl = originUrl.substring(0, questionMarkIndex)
                val hash = originUrl.substring(questionMarkIndex + 1)
                val expectedHash = hashUrl(notParamUrl)
                if (expectedHash == hash) {
                    println("不需要重複計算Md5，直接返回")
                    return originUrl
                }
            }
            var separator = "?"
            if (!query.isNullOrEmpty()) {
                path += "?$query"
                if (!bHttps) {
                    separator = "&"
                }
            }

            // The hash input is authority, then path, then "?query" when a query exists, the same
            // layout hashUrl uses.
            val hash = md5Suffix(host + path + PathHelper.getString("eecdf97f876df748aee74a2dac0c240db4f52369b97617b2654b9aad22808d68ee717c7b2300fa86ff011a1890"), 8)
            val url = StringBuilder()
            if (bAddMd5) {
                url.append(scheme)
                url.append("://")
                url.append(host)
                url.append(path)
                url.append(separator)
                url.append(hash)
            } else {
                url.append("https://")
                url.append(host)
                url.append(path)
            }
            return url.toString()
        } catch (e: Exception) {
        }
        return originUrl
    }

    /**
     * 驗證簽名的簽名數據
     */
    fun buildSignedUrl(originUrl: String, content: String): String {
        try {
            val uri = URI(originUrl)
            val host = uri.authority // 域名+端口
            val md = MessageDigest.getInstance("MD5")
            // The key is a fixed string plus the last two hex digits of the authority's MD5.
            // BigInteger.toString(16) drops leading zeros, which shortens the string from the
            // front and leaves the trailing digits intact.
            md.update(host.toByteArray())
            val hash = BigInteger(1, md.digest()).toString(16)
            val cipherKey = PathHelper.getString("61cd77a282dd558e61c54e5b002aa375") + hash.substring(hash.length - 2)
            val md2 = MessageDigest.getInstance("MD5")
            md2.update(content.toByteArray())
            // The last four hex digits of the content's own MD5 are appended before encryption.
            // The cipher text then fills a template, and any failure yields an empty string.
            val hash2 = BigInteger(1, md2.digest()).toString(16)
            val cipherText  = Encryptor.encrypt(cipherKey, content + hash2.substring(hash2.length - 4))
            return String.format(PathHelper.getString("7d30a9690817d3159cd5084ba099d2443217dc6b98de89bd50039d8a56"), cipherText)
        } catch (e: Exception) {
        }
        return ""
    }

    /**
     * 獲取增強版的檔案地址
     */
    fun getEnhancedUrlByPageId(head: String, path: String, pageId: String): String {
        // Example: pageId "abc.html" becomes "/abc.html", with ext ".html" and validPageId "/abc".
        // The result is head + path + "/abc_" + 8 hex + ".html". Only the first dot splits, so
        // "a.b.c" keeps ".b.c" as its extension.
        val pageIdUrl = if (pageId.startsWith("/")) pageId else "/$pageId"
        val pos = pageIdUrl.indexOf(".")
        val ext = if (pos == -1) "" else pageIdUrl.substring(pos)
        val validPageId = if (pos == -1) pageIdUrl else pageIdUrl.substring(0, pos)
        val lastHead = if(path.startsWith("https://")) "https://" else if(path.startsWith("http://")) "http://" else head
        val lastPath = path.replace(Regex("https://|http://"), "")
        Logger.d("lastHead = $lastHead, lastPath = $lastPath, validPageId = $validPageId, ext = $ext, pos = $pos, pageIdUrl = $pageIdUrl")
        val hash = md5Suffix(lastPath + pageIdUrl + PathHelper.getString("1028a4b2bd2552e96db350a1c172c1bdef1f63d8d532202c55f8cc1182cdb0d0dd104824d613f0f3b50573bcd3"), 8)
        val r = "$lastHead$lastPath${validPageId}_${hash}${ext}"
        println("  getEnhancedUrlByPageId: $r")
        return r
    }

    /**
     * 计算地址（域名+路径+参数）的md5后8位
     */
    fun hashUrl(url: String): String {
        try {
            val uri = URI(url)
            val host = uri.authority // 域名+端口
            val path = uri.path // 路径
            val query = uri.query // 参数
            return md5Suffix(host + (if (query.isNullOrEmpty()) path else "$path?$query") + PathHelper.getString("eecdf97f876df748aee74a2dac0c240db4f52369b97617b2654b9aad22808d68ee717c7b2300fa86ff011a1890"), 8)
        } catch (e: Exception) {
        }
        return ""
    }

    /**
     * 取内容md5十六进制串的最后count位
     */
    fun md5Suffix(content: String, count: Int): String {
        val md = MessageDigest.getInstance("MD5")
        md.update(content.toByteArray())
        val hash = BigInteger(1, md.digest()).toString(16)
        // coerceAtLeast makes a count longer than the hex string return the whole string.
        return hash.substring((hash.length - count).coerceAtLeast(0))
    }

    /**
     * 向服务器请求地址对应的pageId
     */
    fun getPageId(host: String, toUrl: String, bDecode: Boolean = false): String {
        Logger.d("PU: getPageId() -> path = $host, url = $toUrl")
        // Only targets beginning with "http" are sent. Anything else, and any failure, gives an
        // empty string. The target is URL-encoded as UTF-8 before it goes into the request
        // template.
        if (!toUrl.startsWith("http")) return ""
        var r = ""
        try {
            val encodedUrl = java.net.URLEncoder.encode(toUrl,"UTF-8")
            val url = String.format(PathHelper.getString("220b1c5ca819409544c7b1e2eb452f8a2d3c8c05e36ab0bbde27c15b847e480cbf3ea92821023d9a84"), encodedUrl)
            val postUrl = buildUrlByMode(host, url)
            r = HttpHelper.request(host + postUrl, true, 10 * 1000)
            Logger.i("ProtocolUtils", "getPageId[${r}] : ${host}${postUrl}")
        } catch (e: Exception) {
        }
        return r
    }

    fun formatUrlByType(content: String, type: String = "default"): String {
        val cipherText = Encryptor.encrypt(PathHelper.getString("61cd77a282dd558e61c54e5b002aa375"), content)
        if (type == "default") {
            return String.format(PathHelper.getString("659af2799ee0308ede3fbbcd6a4c52a3df4830188b8070bbf54e60517400220cc1"), cipherText)
        } else {
            return String.format(PathHelper.getString("d74a1523995db673f324cdd79c5d1d03924d6106f25e7137d2588dcdd105788222"), cipherText)
        }
    }


    /**
     * 加密开启时使用签名数据，否则按类型格式化
     */
    fun buildUrlByMode(appUrl: String, urlDetail: String, type: String = "default"): String {
        // The encrypted branch signs with appUrl's host and ignores type. The other branch ignores
        // appUrl.
        return if (ConfigManager.isEncryptEnabled()) buildSignedUrl(appUrl, urlDetail) else formatUrlByType(urlDetail, type)
    }

    fun getUsableUrl(head: String = ChannelManager.getChannel(), enPath: String, urlPart: String): String {
        // Short ids go to getEnhancedUrlByPageId with head and enPath passed through
        // PathHelper.getString. Any other part is joined as enPath under head, plus the slash-led
        // part.
        val result = if (isPageIdUrl(urlPart)) getEnhancedUrlByPageId(PathHelper.getString(head), PathHelper.getString(enPath), withLeadingSlash(urlPart))
        else PathHelper.joinPath(enPath, head) + withLeadingSlash(urlPart)
        Logger.d("getUsableUrl [$urlPart]= $result")
        return result
    }

    fun isPageIdUrl(urlPart: String): Boolean {
        // An id has 4 to 8 word characters before its first dot and no leading slash. "ab12.png"
        // matches, while "/ab12" and "abc" do not.
        if (urlPart.startsWith("/")) return false
        var over = urlPart
        val pos = urlPart.indexOf(".")
        if (pos >= 0) over = urlPart.substring(0, pos)
        return over.matches("""\w{4,8}""".toRegex())
    }

    fun withLeadingSlash(urlPart: String): String {
        return if (urlPart.startsWith("/")) urlPart else "/${urlPart}"
    }

    /**
     * 模式0返回可用地址，否则返回加密的详情地址
     */
    fun getUrlByMode(lockMode: Int, appUrl: String, encUrl: String, url: String): String {
        // Lock mode 0 delegates to getUsableUrl with appUrl as head. Any other value joins encUrl
        // under appUrl, adds a fixed piece, and appends url encrypted with the key formatUrlByType
        // uses.
        return if (lockMode == 0) getUsableUrl(appUrl, encUrl, url) else PathHelper.joinPath(encUrl, appUrl) + PathHelper.getString("39b4044553d640086f7e79638dfda140d37c8c8a87813b9e015224bd") + Encryptor.encrypt(PathHelper.getString("61cd77a282dd558e61c54e5b002aa375"), url)
    }

    /**
     * path under baseUrl, joined by one "/"; a path with its own scheme stands alone.
     */
    fun buildUrl(baseUrl: String, path: String): String = PathHelper.joinPath(path, baseUrl)
}
