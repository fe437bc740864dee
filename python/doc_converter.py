#!/usr/bin/env python3
"""Converts a document for PageProcessor: doc_converter.py <input> <output> --format pdf|docx

The conversion is handed to LibreOffice (soffice --headless --convert-to). The result is left at
<output>; the exit code is 0 only when it is there. Input already in the target format is copied.
"""
import argparse
import os
import shutil
import subprocess
import sys
import tempfile

FILTERS = {"pdf": "pdf", "docx": "docx:MS Word 2007 XML"}


def find_soffice():
    for name in ("soffice", "libreoffice"):
        path = shutil.which(name)
        if path:
            return path
    return None


def convert(source, target, fmt):
    if os.path.splitext(source)[1].lower() == "." + fmt:
        shutil.copyfile(source, target)
        return
    soffice = find_soffice()
    if soffice is None:
        raise RuntimeError("LibreOffice (soffice) was not found on PATH")
    with tempfile.TemporaryDirectory(prefix="doc_converter_") as work:
        # A profile of its own, so that runs side by side don't share (and lock) one.
        profile = "file://" + os.path.join(work, "profile")
        command = [soffice, "-env:UserInstallation=" + profile, "--headless", "--norestore",
                   "--convert-to", FILTERS[fmt], "--outdir", work, source]
        completed = subprocess.run(command, stdout=subprocess.PIPE, stderr=subprocess.STDOUT,
                                   text=True, timeout=600)
        produced = os.path.join(work, os.path.splitext(os.path.basename(source))[0] + "." + fmt)
        if not os.path.isfile(produced):
            raise RuntimeError("LibreOffice produced no %s (exit %d): %s"
                               % (fmt, completed.returncode, completed.stdout.strip()))
        shutil.move(produced, target)


def main():
    parser = argparse.ArgumentParser(description="Convert a document with LibreOffice")
    parser.add_argument("input")
    parser.add_argument("output")
    parser.add_argument("--format", choices=sorted(FILTERS), default="pdf")
    args = parser.parse_args()

    source = os.path.abspath(args.input)
    target = os.path.abspath(args.output)
    if not os.path.isfile(source):
        print("Input file not found: %s" % source, file=sys.stderr)
        return 1
    try:
        os.makedirs(os.path.dirname(target), exist_ok=True)
        convert(source, target, args.format)
    except Exception as error:  # noqa: BLE001 - every failure ends in a message and exit 1
        print("Conversion failed: %s" % error, file=sys.stderr)
        return 1
    if not os.path.isfile(target) or os.path.getsize(target) == 0:
        print("Conversion failed: no output at %s" % target, file=sys.stderr)
        return 1
    print("Converted %s -> %s" % (source, target))
    return 0


if __name__ == "__main__":
    sys.exit(main())
