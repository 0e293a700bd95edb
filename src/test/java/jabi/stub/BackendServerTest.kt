package jabi.stub

import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** The backend stand-in at the HTTP level: an RSA login, then an AES answer read back. */
class BackendServerTest {
    private val server = BackendServer(JSONObject(
        """{"users":[{"Id":7,"Username":"tia","Password":"pw","Email":"tia@example.com"}],
            "items":[{"Title":"Kettle","Price":9.5,"UserId":7}]}"""
    )).apply { start() }

    @After
    fun stop() = server.stop()

    private fun call(path: String, password: String, body: String? = null): Pair<Int, String> {
        val connection = URL(server.baseUrl + path).openConnection() as HttpURLConnection
        val auth = Base64.getEncoder().encodeToString("tia:$password".toByteArray())
        connection.setRequestProperty("Authorization", "Basic $auth")
        if (body != null) connection.apply { requestMethod = "POST"; doOutput = true }.outputStream.use { it.write(body.toByteArray()) }
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return connection.responseCode to (stream?.use { String(it.readBytes()) } ?: "")
    }

    private fun aes(mode: Int, key: ByteArray, data: ByteArray) = Cipher.getInstance("AES/CBC/PKCS5Padding")
        .apply { init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(ByteArray(16) { it.toByte() })) }.doFinal(data)

    private fun login(password: String, key: ByteArray): Pair<Int, String> {
        val pem = JSONObject(call("api/get_rsa_key.php", password).second).getString("RsaPublicKey")
        val der = Base64.getMimeDecoder().decode(pem.replace(Regex("-----[A-Z ]+-----"), ""))
        val rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            .apply { init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))) }
        val login = JSONObject().put("AesKey", Base64.getEncoder().encodeToString(key))
            .put("Iv", Base64.getEncoder().encodeToString(ByteArray(16) { it.toByte() })).put("Token", "t".repeat(170))
        val data = Base64.getEncoder().encodeToString(rsa.doFinal(login.toString().toByteArray()))
        return call("api/login.php", password, JSONObject().put("Data", data).toString())
    }

    @Test
    fun rsaLoginThenAesAnswers() {
        val key = ByteArray(32) { (it * 7).toByte() }
        assertEquals(401, login("wrong", key).first)
        val (code, body) = login("pw", key)
        assertEquals(200, code)
        val answer = JSONObject(String(aes(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(JSONObject(body).getString("Data")))))
        assertEquals("tia", answer.getJSONObject("User").getString("Username"))
        assertEquals("Kettle", answer.getJSONArray("TopPicks").getJSONObject(0).getString("Title"))

        val request = Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, key, "{}".toByteArray()))
        val (listCode, list) = call("api/conversations.php", "pw", JSONObject().put("Data", request).toString())
        assertEquals(200, listCode)
        assertEquals("[]", String(aes(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(JSONObject(list).getString("Data")))))
    }
}
