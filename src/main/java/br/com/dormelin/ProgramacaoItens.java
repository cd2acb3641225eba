package br.com.dormelin;

/**
 * One programme of the station's schedule: its name, start time ("HH:mm"), presenter and the
 * presenter photo's URL.
 */
public class ProgramacaoItens {

    /**
     * The field names follow the JSON keys lerProgramacao reads. Private with no setters, so an
     * item never changes after construction.
     */
    private String PRO_NAME;
    private String PRG_INICIO;
    private String LOC_NOME;
    private String LOC_FOTO;

    public ProgramacaoItens(String PRO_NAME, String PRG_INICIO, String LOC_NOME, String LOC_FOTO) {
        this.PRO_NAME = PRO_NAME;
        this.PRG_INICIO = PRG_INICIO;
        this.LOC_NOME = LOC_NOME;
        this.LOC_FOTO = LOC_FOTO;
    }

    public String getPRO_NAME() {
        return PRO_NAME;
    }

    public String getPRG_INICIO() {
        return PRG_INICIO;
    }

    public String getLOC_NOME() {
        return LOC_NOME;
    }

    public String getLOC_FOTO() {
        return LOC_FOTO;
    }
}
