/*
 * Shows a logo and a label that, once either is tapped, are hidden and replaced by a WebView. If
 * Funciones.Conexion reports a connection the view loads the url field; otherwise it shows a short
 * local HTML notice.
 */
package galdebex.lsrecargo;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

public class Fragment_Softweria extends Fragment implements View.OnClickListener {

    View rootView;

    String url = "http://www.vendor.example/",
            mime = "text/html",
            encoding = "utf-8";

    WebView web;
    ImageView logo;
    TextView l_inf;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //Cargamos el layout
        rootView = inflater.inflate(R.layout.fragment_softweria, container, false);

        web = rootView.findViewById(R.id.web);
        logo = rootView.findViewById(R.id.logo);
        l_inf = rootView.findViewById(R.id.l_inf);

        logo.setOnClickListener(this);
        l_inf.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Behaves the same as the logo and label cases below, for a view id that only matters
            // if a layout gives some view that id.
            case R.id.imageView:
                logo.setVisibility(View.GONE);
                l_inf.setVisibility(View.GONE);
                web.setVisibility(View.VISIBLE);

                cargar_webview();
                break;


            case R.id.l_inf:
            case R.id.logo:
                logo.setVisibility(View.GONE);
                l_inf.setVisibility(View.GONE);
                web.setVisibility(View.VISIBLE);

                cargar_webview();
                break;

            default:

                break;
        }
    }

    private void cargar_webview(){
        // These two settings are set to false here but set to true further down, so the online
        // branch ends with them enabled. The offline branch turns them off again.
        web.getSettings().setUseWideViewPort(false);
        web.getSettings().setLoadWithOverviewMode(false);

        //activamos ambas scrollbar
        web.setVerticalScrollBarEnabled(true);
        web.setHorizontalScrollBarEnabled(true);

        //Habilitamos JS
        web.getSettings().setJavaScriptEnabled(true);
        //Habilitamos el zoom de la página
        web.getSettings().setBuiltInZoomControls(true);

        //Maximizamos el WebView
        web.getSettings().setUseWideViewPort(true);
        web.getSettings().setLoadWithOverviewMode(true);
        // A scale of 1 percent, together with overview mode, lets the page open zoomed out to fit
        // the view width.
        web.setInitialScale(1);


        if (Funciones.Conexion()){
            web.setVisibility(View.VISIBLE);
            // Returning true after view.loadUrl keeps followed links inside this WebView instead
            // of handing them to another app.
            web.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });
            //cargamos la URL
            web.loadUrl(url);
        }else{

            // Scale 0 restores the WebView's default zoom, so the short notice is not shown at the
            // 1 percent scale set above.
            web.setInitialScale(0);
            web.getSettings().setUseWideViewPort(false);
            web.getSettings().setLoadWithOverviewMode(false);

            String no_alertas = "<html><body><font size=4 color=BLACK><center>LSrecargos</center><br>Le informamos que no cuenta con servicio de internet."
                    + "</font></body></html>";

            web.setVisibility(View.VISIBLE); // the web view must be visible

            // Set transparent background
            web.setBackgroundColor(Color.TRANSPARENT);
            // A null base URL loads the notice as inline HTML using the fragment's mime and
            // encoding fields.
            web.loadDataWithBaseURL(null, no_alertas, mime, encoding, null);
        }

    }

}
