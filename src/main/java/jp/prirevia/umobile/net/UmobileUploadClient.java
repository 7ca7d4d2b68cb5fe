/*
 * Uploads one file to the URL given at construction as a multipart/form-data POST on an AsyncTask
 * worker thread, then hands the server's reply to an UploadResponseResolver. doInBackground calls
 * upFile. upFile opens the connection and writes the part header, the file bytes from getFileBytes
 * and the closing boundary, then reads the body through convertToString. Every failure along the
 * way is stored in lastException and turns the result into null. onPostExecute, which AsyncTask
 * runs on the UI thread, then calls resolver.failed with that exception, or resolver.success with
 * the body text.
 */
package jp.prirevia.umobile.net;

import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

import jp.prirevia.umobile.net.resolver.UploadResponseResolver;

/**
 * The boundary field is filled by generateBoundary while the object is built, before the
 * constructor body runs, so the Content-Type header and the body markers written in upFile always
 * share one string per instance.
 */
public class UmobileUploadClient extends AsyncTask<Void, Void, String>
{
    // ファイルアップロード用URL
    private String upload_url;
    
    // バウンダリ
    private final String BOUNDARY = generateBoundary();

    // アップロード先のファイルフィールド名
    private final String KEY_NAME = "upfile";

    // 結果のリソルバ
    private UploadResponseResolver resolver = null;
    
    // アップロードファイル
    private File file;
    
    // 前回の例外
    private Exception lastException;
    
    /**
     * コンストラクタ
     * @param url
     * @param file
     * @param resolver
     */
    public UmobileUploadClient(String url, File file, UploadResponseResolver resolver)
    {
        upload_url = url;
        this.file = file;
        this.resolver = resolver;
    }
    
    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void ... params)
    {
        String responseStr = null;
        // upFile catches its own exceptions and signals failure by returning null, so the null
        // check in onPostExecute is what reports errors to the resolver.
        try {
            // ファイルアップロードの処理
            responseStr = upFile();
        } catch (Exception e) {
            lastException = e;
            e.printStackTrace();
        }
        return responseStr;
    }
    
    @Override
    protected void onProgressUpdate(Void ... params)
    {
        super.onProgressUpdate();
    }

    @Override
    protected void onCancelled()
    {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(String responseStr)
    {
        super.onPostExecute(responseStr);
        // A null result means some step failed, and lastException holds the latest exception
        // recorded by upFile, getFileBytes or convertToString. An empty but successful reply
        // arrives as the empty string, not null, so it goes to success.
        if(responseStr == null)
        {
            resolver.failed(lastException);
        }
        else
        {
            resolver.success(responseStr);
        }
    }

    /**
     * ファイルアップロード処理
     * @return レスポンス文字列
     */
    private String upFile()
    {
        // リクエスト準備
        HttpsURLConnection httpsconnection = null;
        String responseStr = null;
        try
        {
            // SDKバージョンが8未満の場合はキープアライブを無効にしておく
            if(Build.VERSION.SDK_INT < 8){
                // The property is process-wide, so on those old versions keep-alive stays off for
                // every later connection in the app as well.
                System.setProperty("http.keepAlive", "false");
            }
            
            // コネクション
            URL url = new URL(upload_url);
            // The cast expects an https URL; another scheme gives a different connection class and
            // a ClassCastException, which the catch below records as a failure.
            httpsconnection = (HttpsURLConnection) url.openConnection();

            // POSTの設定
            httpsconnection.setRequestProperty("Content-Type","multipart/form-data; boundary=" + BOUNDARY);
            httpsconnection.setRequestProperty("User-Agent", "Android");

            // requestのPOST設定
            httpsconnection.setRequestMethod("POST");
            // Headers, method and doOutput are all set before connect, because HttpURLConnection
            // rejects these settings once connected.
            httpsconnection.setDoOutput(true);

            // コネクションの接続
            httpsconnection.connect();

            // PostデータをStreamへ追記
            OutputStream os = httpsconnection.getOutputStream();

            // POSTバイナリデータ開始のデータを生成と書き込み
            StringBuffer dataBody = new StringBuffer();
            // Every file is declared as text/plain, whatever its contents.
            String fileType = "text/plain";
            // For a file named log.txt the part begins --boundary CRLF, Content-Disposition:
            // form-data; name="upfile"; filename="log.txt" CRLF, Content-Type: text/plain, then an
            // empty line before the raw bytes.
            dataBody.append("--").append(BOUNDARY).append("\r\n");
            dataBody.append("Content-Disposition: form-data; name=\"")
                    .append(KEY_NAME)
                    .append("\"; filename=\"")
                    .append(file.getName())
                    .append("\"\r\n")
                    .append("Content-Type: ")
                    .append(fileType)
                    .append("\r\n\r\n");
            // getBytes with no argument uses the platform default charset, which decides how a
            // non-ASCII file name is encoded.
            os.write(dataBody.toString().getBytes());

            // バイナリ書き込み
            os.write(getFileBytes(file));

            // POSTバイナリデータ終了のデータを生成と書き込み
            String endBoundary = "\r\n--" + BOUNDARY + "--\r\n";
            // The leading CRLF ends the file bytes and the trailing "--" after the boundary ends
            // the whole body, so the body is one part: header, bytes, closing marker.
            os.write(endBoundary.getBytes());

            // Closing completes the request body before the response is read.
            os.close();

            // Upload に対するResponseを取得する
            InputStream is = httpsconnection.getInputStream();
            // getInputStream throws IOException for an error status such as 404 or 500, so those
            // replies land in the catch instead of being returned as text.
            responseStr = convertToString(is);
        } catch (Exception e) {
            lastException = e;
            e.printStackTrace();
        } finally {
            // disconnect runs on both paths, after the reply has already been read fully into a
            // string.
            if (httpsconnection != null) httpsconnection.disconnect();
        }
        return responseStr;
    }

    /**
     * File の バイナリ配列 を取得する
     * @param file
     * @return バイナリ配列
     */
    private byte[] getFileBytes(File file) throws IOException
    {
        // ファイル読み込みのバッファ
        byte[] buffer = new byte[1024];
        
        // ファイルパスからストリームを作成
        FileInputStream fis = null;
        
        // 全格納バイトバッファ
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // The whole file is held in memory before sending. A read error is rethrown, so the
        // upload fails instead of sending a short body.
        try {
            // ファイルストリーム
            fis = new FileInputStream(file);
            
            // バッファに読んで全格納バイトバッファに書き込む
            int length;
            while((length = fis.read(buffer)) > 0) bo.write(buffer, 0, length);
        } catch (FileNotFoundException e) {
            lastException = e;
            // Rethrown to upFile, whose catch stores it again and returns null.
            throw e;
        } catch (IOException e) {
            lastException = e;
            e.printStackTrace();
            throw e;
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect, so toByteArray below still
                // returns every byte read.
                bo.close();
            } catch (IOException e) {
                lastException = e;
                e.printStackTrace();
            }
            if (fis != null) try {
                fis.close();
            } catch (IOException e) {
                lastException = e;
                e.printStackTrace();
            }
        }
        
        // バイナリ配列を返却
        return bo.toByteArray();
    }

    /**
     * ストリーム文字列のコンバート
     * 
     * @param is InputStream
     * @return 文字列
     */
    private String convertToString(InputStream is)
    {
        // リーダーは文字の読込バッファ
        BufferedReader reader = null;
        
        // ループ内で使い回すString
        String line = null;
        
        // レスポンス格納用
        StringBuilder sb = new StringBuilder();

        // コンバート
        try {
            // InputStreamReaderは文字のバイナリをエンコードクラスで変換する
            // さらにBufferedReaderで包み文字のバッファとして保持する
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            
            // 一行ずつ読み込んでいく
            while((line = reader.readLine()) != null) {
                // Each line gets "\n" appended, so line endings are normalised and a non-empty
                // reply always ends with a newline: a body of ok CRLF yes becomes ok\nyes\n.
                sb.append(line).append("\n");
            }
            // The finally block still runs before this value is returned, closing both streams.
            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            lastException = e;
            e.printStackTrace();
        } catch (IOException e) {
            lastException = e;
            e.printStackTrace();
        } finally {
            try {
                is.close();
                if(reader != null) reader.close();
            } catch (IOException e) {
                lastException = e;
                e.printStackTrace();
            }
        }
        // Reached only after a decoding or read error; null makes onPostExecute report failure.
        return null;
    }

    /**
     * バウンダリの生成
     * @return バウンダリ
     */
    private String generateBoundary()
    {
        // バウンダリは固定長のランダム文字列
        String chars = "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_";
        Random rand = new Random();
        String boundary = "";
        // 40 characters drawn with repetition from the 64-character set, after a 27-dash prefix,
        // give a 67-character boundary.
        for(int i = 0; i < 40; i++)
        {
            int n = rand.nextInt(chars.length());
            boundary += chars.substring(n, n + 1);
        }
        return "---------------------------" + boundary;
    }
}
