/*
 * Uploads a firmware image to the ePlex API by posting the bytes as one multipart part named
 * "file" to api/v1/Firmware, then turns the reply into a FirmwareDto. If the request cannot be
 * sent, the error is logged and wrapped in DormakabaEPlexApiInvocationException. Any status other
 * than 201 Created raises HttpStatusCodeException, which carries the response body. Only a
 * successful reply is parsed as JSON.
 */
package z9.drivers.dormakaba.eplex.api

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf

import z9.drivers.dormakaba.eplex.api.om.FirmwareDto
import z9.webserver.HttpStatusCodeException

suspend fun DormakabaEPlexApi.uploadFirmware(
        contentType: ContentType?, fileName: String, bytes: ByteArray): FirmwareDto {
    val endpointUrl = buildUrl("api/v1/Firmware")

    // Both header sets name the part "file" and carry the caller's file name. A Content-Type
    // header is added only when contentType is non-null.
    val fileHeaders =
            if (contentType != null)
                    headersOf(
                            HttpHeaders.ContentDisposition to
                                    listOf("form-data; name=\"file\"; filename=\"$fileName\""),
                            HttpHeaders.ContentType to listOf(contentType.toString()))
            else
                    headersOf(
                            HttpHeaders.ContentDisposition to
                                    listOf("form-data; name=\"file\"; filename=\"$fileName\""))

    // The key "file" passed to append matches the name in the Content-Disposition header above.
    val multipart = MultiPartFormDataContent(formData { append("file", bytes, fileHeaders) })

    val response =
            try {
                val request =
                        HttpRequestBuilder().apply {
                            url(endpointUrl)
                            header(HttpHeaders.Authorization, authHeader)
                            setBody(multipart)
                            method = HttpMethod.Post
                        }
                // Any exception from building or executing the request is caught. Callers
                // therefore see a single exception type for failures to send.
                HttpStatement(request, client).execute()
            } catch (e: Exception) {
                logger.info("${logPrefix}Unable to invoke POST $endpointUrl: $e")
                throw DormakabaEPlexApiInvocationException(e)
            }

    // Only 201 counts as success. A 200 or 204 reply also ends in HttpStatusCodeException.
    if (response.status.value != HttpStatusCode.Created.value) {
        val content = response.bodyAsText()
        logger.info("${logPrefix}Unexpected status for POST $endpointUrl: ${response.status.value}")
        // Bodies are logged only for 4xx replies. A 500 body, for example, reaches the caller only
        // through the thrown exception.
        if (response.status.value in 400..499) {
            logger.warn("${logPrefix}response: $content")
        }
        throw HttpStatusCodeException(
                response.status.value, response.status.description, content)
    }
    val jsonString = response.bodyAsText()

    // Parse failures from the mapper are not caught here, so they propagate unwrapped.
    return apiJson.mapper.readValue(jsonString, UploadFirmwareTypeReference())
}
