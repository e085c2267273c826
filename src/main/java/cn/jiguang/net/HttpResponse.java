/*
 * Pairs a response code with its body bytes; HttpUtils leaves the body null unless the code was
 * 200.
 */
package cn.jiguang.net;

public final class HttpResponse {
    private final int responseCode;
    private final byte[] body;

    HttpResponse(int responseCode, byte[] body) {
        this.responseCode = responseCode;
        this.body = body;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public byte[] getBody() {
        return body;
    }
}
