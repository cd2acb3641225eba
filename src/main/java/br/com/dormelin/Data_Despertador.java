package br.com.dormelin;

/**
 * One stored alarm, as DespertadorDAO reads it. Every field is text: the time in "HH:mm" form and
 * each flag as "true" or "false".
 */
public class Data_Despertador {

    /**
     * Package-private with no setters: DespertadorDAO.obterTodos fills the fields directly.
     */
    String hora;
    /**
     * A SQL NULL column reads back here as Java null, not as "false", so callers compare with
     * "true".equals.
     */
    String is_active;
    String segunda;
    String terca;
    String quarta;
    String quinta;
    String sexta;
    String sabado;
    String domingo;
    String vibrar;

    public String getHora() {
        return hora;
    }

    public String getIs_active() {
        return is_active;
    }

    public String getSegunda() {
        return segunda;
    }

    public String getTerca() {
        return terca;
    }

    public String getQuarta() {
        return quarta;
    }

    public String getQuinta() {
        return quinta;
    }

    public String getSexta() {
        return sexta;
    }

    public String getSabado() {
        return sabado;
    }

    public String getDomingo() {
        return domingo;
    }

    public String getVibrar() {
        return vibrar;
    }
}
