<?xml version="1.0" encoding="UTF-8"?>
<!-- What an element's type adds to its page: files become links, graphs pictures, the rest nested lists of values. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:docu="urn:emds:docu">
  <xsl:template match="docu:file" mode="type">
    <p><a href="{.}"><xsl:value-of select="."/></a></p>
  </xsl:template>
  <xsl:template match="docu:graph" mode="type">
    <p><img src="{.}" alt="{.}"/></p>
  </xsl:template>
  <xsl:template match="docu:source" mode="type">
    <pre><xsl:value-of select="."/></pre>
  </xsl:template>
  <xsl:template match="*" mode="type">
    <div>
      <b><xsl:value-of select="local-name()"/></b>
      <xsl:choose>
        <xsl:when test="*"><div style="margin-left:16px"><xsl:apply-templates select="*" mode="type"/></div></xsl:when>
        <xsl:otherwise>: <xsl:value-of select="."/></xsl:otherwise>
      </xsl:choose>
    </div>
  </xsl:template>
</xsl:stylesheet>
