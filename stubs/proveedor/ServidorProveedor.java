/*
 * Stand-in for the vendor's server (http://www.vendor.example/), which can't be reached here.
 * It serves the vendor's site page and the INPC download that Fragment_Actualizacion reads.
 * The app reaches it through the proxy setting in surefire's argLine (127.0.0.1, proveedor.puerto).
 * Run it alone with: java -cp target/classes:target/test-classes proveedor.ServidorProveedor PORT DATA_FILE
 */
package proveedor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import galdebex.lsrecargo.Funciones;
import galdebex.lsrecargo.Globales;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ServidorProveedor {

    /**
     * Starts the server on 127.0.0.1:puerto with the series in archivo (lines "yyyy-MM,value";
     * lines starting with # are comments).
     */
    public static HttpServer iniciar(int puerto, String archivo) throws IOException {
        List<String> serie = Files.readAllLines(Paths.get(archivo)).stream()
                .filter(l -> !l.isBlank() && !l.startsWith("#")).collect(Collectors.toList());
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        servidor.createContext("/", e -> responder(e, "<html><body><h1>Softweria</h1></body></html>"));
        servidor.createContext("/lsrecargos/descarga.php", e -> responder(e, descarga(serie, e.getRequestURI().getRawQuery())));
        servidor.start();
        return servidor;
    }

    /**
     * "first year,first month,last year,last month,v1,v2,..." for the months before fecha, when
     * control is SHA1(idmovil + fecha + secret); otherwise, or with no such month, "".
     */
    static String descarga(List<String> serie, String consulta) {
        Map<String, String> p = new HashMap<>();
        for (String par : (consulta == null ? "" : consulta).split("&")) {
            String[] kv = par.split("=", 2);
            p.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String idmovil = p.getOrDefault("idmovil", ""), fecha = p.getOrDefault("fecha", "");
        if (fecha.length() < 6 || !Funciones.SHA1(idmovil + fecha + Globales.mp_cadena).equals(p.get("control"))) {
            return "";
        }
        List<String[]> meses = serie.stream().map(l -> l.split(","))
                .filter(c -> c[0].replace("-", "").compareTo(fecha.substring(0, 6)) < 0)
                .collect(Collectors.toList());
        if (meses.isEmpty()) {
            return "";
        }
        String[] primero = meses.get(0)[0].split("-"), ultimo = meses.get(meses.size() - 1)[0].split("-");
        return String.join(",", primero[0], primero[1], ultimo[0], ultimo[1]) + ","
                + meses.stream().map(c -> c[1].trim()).collect(Collectors.joining(","));
    }

    private static void responder(HttpExchange e, String cuerpo) throws IOException {
        byte[] bytes = cuerpo.getBytes(StandardCharsets.UTF_8);
        e.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = e.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        iniciar(Integer.parseInt(args[0]), args[1]);
    }
}
