package co.zalvotra.bible
